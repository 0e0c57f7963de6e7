/*
 * Abstract base for request objects; each subclass supplies the endpoint URL it targets.
 */
package unnamed;

public abstract class ApiRequest {
    public abstract String getUrl();
}
