// Stand-in for the Ping++ payment screen, which the app starts by component name
// <package>.wxapi.WXPayEntryActivity with the extra "com.pingplusplus.android.PaymentActivity.CHARGE".
// Billing is not rebuilt: it answers at once with RESULT_OK and pay_result "fail". Only test code may
// set testPaid to make it answer "success".
package zjtr.client.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

	/** Set by test code only: answer "success" instead of "fail". */
	public static boolean testPaid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		if (testPaid) {
			data.putExtra("pay_result", "success");
			data.putExtra("error_msg", "");
		} else {
			data.putExtra("pay_result", "fail");
			data.putExtra("error_msg", "payment unavailable");
		}
		data.putExtra("extra_msg", "");
		setResult(RESULT_OK, data);
		finish();
	}
}
