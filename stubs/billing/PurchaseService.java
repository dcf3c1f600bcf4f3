/*
 * Stand-in for the outside billing service (the operator's pay-per-use SDK), which this build
 * cannot have. It answers unpaid: no fee code ever holds a credit, and every payment request is
 * refused. It has only the members the game calls. Only a test sets paid, to see what a paid
 * purchase gives; nothing in the game sets it.
 */
package billing;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PurchaseService {

	static boolean paid;

	private PurchaseService() {
	}

	/** Whether a paid, unused credit is held for feeCode: never. */
	public static boolean hasCredit(String feeCode, int price) {
		return false;
	}

	/** Asks for a payment of price for feeCode: refused unless a test set paid. */
	public static boolean requestPayment(MIDlet midlet, Displayable screen, String text1, String text2,
			String feeCode, String orderCode, int price) {
		return paid;
	}

	/** Sets the credit held for feeCode; with no credit ever held there is nothing to set. */
	public static void setCredit(String feeCode, int value) {
	}
}
