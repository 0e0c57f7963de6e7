/*
 * Receives payment callbacks, one method for each payment kind handled.
 */
package unnamed;

public interface PayInfoListener {
	void onChargePay(ChargeInfoBase payInfo);

	void onAliPay(PayRequest payRequest);
}
