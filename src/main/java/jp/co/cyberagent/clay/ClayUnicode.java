/*
 * Exposes the four java.text.Normalizer forms as static calls. For example, NFC composes e plus a
 * combining acute into é, while NFKC also folds compatibility characters.
 */
package jp.co.cyberagent.clay;

import java.text.Normalizer;

@SuppressWarnings("unused")
public class ClayUnicode {
  public static String normalizeNFC(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFC);
  }

  public static String normalizeNFD(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD);
  }

  public static String normalizeNFKC(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFKC);
  }

  public static String normalizeNFKD(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFKD);
  }
}
