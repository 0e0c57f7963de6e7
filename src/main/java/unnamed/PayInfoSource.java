/*
 * Pay request whose setDescription stores the text as the remark, readable through getRemark.
 */
package unnamed;

/** A pay request made by a mall page; its description is the order's remark. */
public class PayInfoSource extends PayRequest {

    public void setDescription(String description) {
        setRemark(description);
    }
}
