/*
 * Wraps a billing Purchase together with its signature, which is read from the Purchase once at
 * construction.
 */
package jp.co.cyberagent.base.dto;

import com.android.billingclient.api.Purchase;

@SuppressWarnings("unused")
public class ParrotPurchaseRecovery {
	//Googleレシピ
	public final Purchase purchaseData;
	//署名
	public final String signature;

	public ParrotPurchaseRecovery(Purchase data) {
		this.purchaseData = data;
		this.signature = data.getSignature();
	}
}
