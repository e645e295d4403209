/*
 * Checked exception that carries its error as a JSON object, either passed in directly or built
 * from a plain message, and hands that object back through getErrorJson.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;

public class CompletionException extends Exception
{
    private JSONObject _error; 
    public CompletionException(JSONObject returnedError)
    {
        _error = returnedError;
    }
    public CompletionException(String error)
    {
        // Wraps the message as {"report":[{"error":message}]}; if building or parsing fails, only
        // the failure's message is printed and _error stays null.
        try {
            JsonObject jsonObject = Json.createObjectBuilder()
            .add("report", Json.createArrayBuilder().add(
                Json.createObjectBuilder().add("error", error)))
            .build();
            _error = new JSONObject(jsonObject.toString());
        }
        catch (Exception x)
        {
            System.out.println(x.getMessage());
        }
    }
    public JSONObject getErrorJson()
    {
        return _error;
    }
}
