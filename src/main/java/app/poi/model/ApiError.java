/*
 * Reads an API error response: parse takes the nested "error" object and copies its code and type
 * strings into a new ApiError.
 */
package app.poi.model;

import app.destinations.AppUtils;

import org.json.JSONObject;

public class ApiError {

    public String code;
    public String type;


    public ApiError(){
    }

    /**
     * Returns null only when data is null. If "error" is missing or not an object, the exception
     * is caught and an ApiError with null fields is returned.
     */
    public static final ApiError parse (JSONObject data) {
        if (data == null)
            return null;

        ApiError error = new ApiError ();

        try {
            JSONObject json = data.getJSONObject("error");
            String message = AppUtils.nullIfNullString(json.optString("message"));

            error.code = AppUtils.nullIfNullString(json.optString("code"));
            error.type = AppUtils.nullIfNullString(json.optString("type"));
        } catch (Exception ex){
             ex.printStackTrace();
        }

        return error;
    }



}
