/*
 * Response base holding a meta block of type ResponseBase that subclasses can set.
 */
package unnamed;

public class BaseResponse {

    protected ResponseBase meta;


    public ResponseBase getMeta() {
        return meta;
    }

}
