package unnamed;

/** Receives the answer of a request sent through HttpClient. */
public interface ResponseListener {
    void onResponse(HttpClient response);
}
