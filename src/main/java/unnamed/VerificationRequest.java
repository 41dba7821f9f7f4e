/*
 * Parses a verification response, copying the country code, phone, pass code and verification code
 * from its data object into fields that only this class sets and callers read through getters.
 * create builds an instance and parses it at once. parseResponse reads the base envelope first and
 * fills the fields only on success with a data object present.
 */
package unnamed;

import org.json.JSONObject;

public class VerificationRequest extends ApiResponse {
    protected String countryCode;
    protected String phone;
    protected String verCode;
    protected String passCode;

    public static VerificationRequest create(JSONObject json, Integer statusCode) {
        VerificationRequest obj = new VerificationRequest();
        obj.parseResponse(json);
        return obj;
    }

    /**
     * Fields stay null when parsing fails or data is absent. A key missing inside data is stored
     * as the empty string that optString returns.
     */
    public void parseResponse(JSONObject json) {

        super.parseBody(json, false);

        if (success && json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                String str = data.optString("countryCode");
                if (str != null)
                    setCountryCode(str);
                str = data.optString("phone");
                if (str != null)
                    setPhone(str);
                str = data.optString("passCode");
                if (str != null)
                    setPassCode(str);
                str = data.optString("verCode");
                if (str != null)
                    setVerCode(str);
            }
        }
    }

    private void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return this.phone;
    }

    private void setPassCode(String pass) {
        this.passCode = pass;
    }

    public String getPassCode() {
        return this.passCode;
    }

    private void setVerCode(String code) {
        this.verCode = code;
    }

    public String getVerCode() {
        return this.verCode;
    }

}
