// Stand-in for the app's backend (not served here): one operation, named by the `service` parameter.
package backend;

import org.json.JSONObject;

public interface Service {
    // returns the `data` object; the core adds code 0 / msg when absent
    JSONObject call(Request r) throws Fail;
}
