/*
 * Loads the string table for a locale, preferring the caller's forced name over app properties and
 * the device locale. When loading fails, it retries with the first two letters of the name and
 * then with English.
 */
import javax.microedition.midlet.MIDlet;

public final class LocaleLoader {
  private static String readLocaleSetting(MIDlet app) {
    String retval;
    // The "Locale" property wins over "Force-Locale", and the system locale is used only when both
    // are missing.
    if((retval = app.getAppProperty("Locale")) == null) {
      retval = app.getAppProperty("Force-Locale");
    }

    if(retval == null) {
      retval = System.getProperty("microedition.locale");
    }

    return retval;
  }

  public static final void loadLocale(MIDlet app, String forced) {
    String name = null;

    if(forced == null) {
      name = readLocaleSetting(app);
    } else  {
      name = forced;
    }

    try {
      BaseGameCanvas.loadStringTable(new StringBuffer().append("/").append(name).append(".lng").toString());
    } catch(Exception e) {
      // "de-DE" falls back to "/de.lng" and then "/en.lng"; shorter or null names go straight to
      // English, and a final failure is ignored.
      if(name != null && name.length() > 2) {
        String language = name.substring(0, 2);

        try {
          BaseGameCanvas.loadStringTable(new StringBuffer().append("/").append(language).append(".lng").toString());
        } catch(Exception ex) {
          try {
            BaseGameCanvas.loadStringTable(new StringBuffer().append("/").append("en").append(".lng").toString());
          } catch(Exception bad) {
          }
        }
      } else {
        try {
          BaseGameCanvas.loadStringTable(new StringBuffer().append("/").append("en").append(".lng").toString());
        } catch(Exception ex) {
        }
      }
    }
  }
}
