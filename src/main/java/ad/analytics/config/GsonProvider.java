/*
 * Holds one shared Gson instance, created when the class loads.
 */
package ad.analytics.config;

import com.google.gson.Gson;

public abstract class GsonProvider {
    public static final Gson gson = new Gson();
}
