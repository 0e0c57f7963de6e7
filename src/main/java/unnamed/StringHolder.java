/*
 * Mutable wrapper around one String, set in the constructor and replaceable through setValue.
 */
package unnamed;

public class StringHolder {

    public StringHolder(String string){
        value=string;
    }
    private String value;


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
