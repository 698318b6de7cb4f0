/*
 * Wraps org.json lookups so that a failed lookup returns a default value instead of throwing. Each
 * getter returns the default when the container is null and otherwise tries the typed get. Any
 * Exception or Error during that get leaves the default in place: an empty JSONArray, a null
 * JSONObject, "" for strings, -1 for numbers and false for booleans. Warnings depend on logErrors,
 * which the constructor sets to false and nothing else in the class changes; getIntAt logs whether
 * or not the flag is set. These defaults can also be real data, so a stored -1, "" or false looks
 * the same as a missing value.
 */
package com.solviren.android.maps;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides utlity methods for dealing with the JSONObject class that help with
 * handling exceptions and translating types to their defaults.
 * 
 */
/* package */class JsonHelper {
    
    private static final String LOG_TAG = "com.solviren.android.maps.jsonhelper";
    
    /**
     * Controls whether lookup failures are logged; getIntAt does not check it.
     */
    private boolean logErrors;

    public JsonHelper() {
        logErrors = false;
    }

    /**
     * The empty default is returned for a null array, a missing index or a non-array element.
     */
    public JSONArray getJSONArrayAt(int i, JSONArray jsonArray) {

        // A new empty array is the default, so callers can loop over the result without checking
        // for null.
        JSONArray jsonArrayWrapped = new JSONArray();

        if (jsonArray != null) {
            try {
                // getJSONArray(i) throws JSONException when the index is out of range or the
                // element is not an array; either way the empty default stays.
                jsonArrayWrapped = jsonArray.getJSONArray(i);
            } catch (Exception e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return jsonArrayWrapped;
    }

    public JSONObject getJSONObject(String key, JSONObject jsonObject) {

        // Unlike the array getters, this one defaults to null, so callers must check the result.
        JSONObject jsonObjectWrapped = null;

        if (jsonObject != null) {
            try {
                jsonObjectWrapped = jsonObject.getJSONObject(key);
            } catch (Exception e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse error", e);
                }
            }
        }
        return jsonObjectWrapped;
    }

    public String getStringAt(int i, JSONArray jsonArray) {
        // "" is returned for a null array, a bad index or a failed conversion.
        String stringWrapped = "";

        if (jsonArray != null) {
            try {
                stringWrapped = jsonArray.getString(i);
            } catch (Exception e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return stringWrapped;
    }

    public JSONArray getJSONArray(String key, JSONObject jsonObject) {

        JSONArray jsonArrayWrapped = new JSONArray();

        if (jsonObject != null) {
            try {
                jsonArrayWrapped = jsonObject.getJSONArray(key);
            } catch (Exception e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                    Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return jsonArrayWrapped;
    }

    public int getIntAt(int i, JSONArray jsonArray) {
        // A stored -1 and a failed lookup both give -1.
        int intWrapped = -1;

        if (jsonArray != null) {
            try {
                intWrapped = jsonArray.getInt(i);
            } catch (Exception e) {
               // This getter and its Error branch log every failure, whatever logErrors holds.
               Log.w(LOG_TAG, "parse excpetion", e);
            } catch (Error e) {
               Log.w(LOG_TAG, "parse error", e);
            }
        }

        return intWrapped;
    }

    public int getInt(String key, JSONObject jsonObject) {
        int intWrapped = -1;

        if (jsonObject != null) {
            try {
                intWrapped = jsonObject.getInt(key);
            } catch (Exception e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse error", e);
                }
            }
        }
        return intWrapped;
    }

    public double getDoubleAt(int i, JSONArray jsonArray) {
        // -1 is the default here too, so it cannot be told apart from a stored -1.0.
        double doubleWrapped = -1;

        if (jsonArray != null) {
            try {
                doubleWrapped = jsonArray.getDouble(i);
            } catch (Exception e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return doubleWrapped;
    }

    public String getString(String key, JSONObject jsonObject) {

        // The key-based string getter also defaults to "" on a null object, a missing key or a
        // failed conversion.
        String stringWrapped = "";

        if (jsonObject != null) {
            try {
                stringWrapped = jsonObject.getString(key);
            } catch (Exception e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse error", e);
                }
            }
        }
        return stringWrapped;
    }

    public Double getDouble(String key, JSONObject jsonObject) {

        // The primitive is boxed into a Double when returned, so this method never returns null;
        // failures give -1.0.
        double doubleWrapped = -1;

        if (jsonObject != null) {
            try {
                doubleWrapped = jsonObject.getDouble(key);
            } catch (Exception e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return doubleWrapped;
    }

    public JSONObject getJSONObjectAt(int i, JSONArray jsonArray) {

        // Null default for a null array, a bad index or a non-object element.
        JSONObject jsonObjectWrapped = null;

        if (jsonArray != null) {
            try {
                jsonObjectWrapped = jsonArray.getJSONObject(i);
            } catch (Exception e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return jsonObjectWrapped;
    }

    public boolean getBoolean(String key, JSONObject jsonObject) {

        // A missing key and a stored false both return false.
        boolean booleanWrapped = false;

        if (jsonObject != null) {
            try {
                booleanWrapped = jsonObject.getBoolean(key);
            } catch (Exception e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse excpetion", e);
                }
            } catch (Error e) {
                if( logErrors) {
                   Log.w(LOG_TAG, "parse error", e);
                }
            }
        }

        return booleanWrapped;
    }
}
