/*
 * Plain holder of one charge record from the server; each field is set through its own setter and
 * none is read inside the class. Amount, mode and the active flag are ints, the time is a long,
 * and member type, deadline, button and target type stay strings as received.
 */
package unnamed;

/** A charge (top-up or membership) record the server reports. */
public class ChargeInfoBase {
    private String chargeNo;
    private int chargeAmount;
    private long chargeTime;
    private String memberType;
    private String memberDeadline;
    private int chargeMode;
    private int needActive;
    private String button;
    private String targetType;

    public void setChargeNo(String chargeNo) {
        this.chargeNo = chargeNo;
    }

    public void setChargeAmount(int chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public void setChargeTime(long chargeTime) {
        this.chargeTime = chargeTime;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public void setMemberDeadline(String memberDeadline) {
        this.memberDeadline = memberDeadline;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public void setNeedActive(int needActive) {
        this.needActive = needActive;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }
}
