// Stands in for the app's server: its sign key, until Constants.SIGN_EXTRA is on main (then this file goes).
package com.bradavan.recordingpen.stub;

final class SignExtra {
    static final String VALUE = "tmp";
}
