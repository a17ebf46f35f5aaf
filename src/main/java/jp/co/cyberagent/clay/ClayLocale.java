/*
 * Reports the country and language codes of the locale in the init activity's current resource
 * configuration.
 */
package jp.co.cyberagent.clay;

@SuppressWarnings("unused")
public class ClayLocale {
  public static String getCountry() {
    return ClayHelper.getActivity().getResources().getConfiguration().locale.getCountry();
  }

  public static String getLanguage() {
    return ClayHelper.getActivity().getResources().getConfiguration().locale.getLanguage();
  }
}
