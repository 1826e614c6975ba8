/*
 * Callback interface that receives a label widget whose item has changed.
 */
package unnamed;

public interface ItemListener {
    void onItemChanged(LabelWidget item);
}
