/*
 * Stores the signed-in user's login, token, name, last name and image URL through PrefsUtils and
 * reads them back. Login state depends only on the login key: logout writes empty strings instead
 * of removing keys, and isLoggedIn tests for exactly "".
 */
package ru.milavex.util;

import android.content.Context;

import org.jsoup.helper.StringUtil;

import ru.milavex.model.api.user.User;
import ru.milavex.model.api.user.objects.AuthorizeResponse;

public class AuthenticationUtils {

    public static void logout(Context c) {
        PrefsUtils.putString(c, "KEY_USER_LOGIN", "");
        PrefsUtils.putString(c, "KEY_USER_TOKEN", "");
        PrefsUtils.putString(c, "KEY_USER_NAME", "");
        PrefsUtils.putString(c, "KEY_USER_LAST_NAME", "");
        PrefsUtils.putString(c, "KEY_USER_IMAGE_URL", "");
    }

    public static void login(Context c, User user, AuthorizeResponse userToken) {
        PrefsUtils.putString(c, "KEY_USER_LOGIN", user.getLogin());
        PrefsUtils.putString(c, "KEY_USER_TOKEN", userToken.getUserToken());
        PrefsUtils.putString(c, "KEY_USER_NAME", user.getName());
        PrefsUtils.putString(c, "KEY_USER_LAST_NAME", user.getLastName());
        PrefsUtils.putString(c, "KEY_USER_IMAGE_URL", user.getImageUrl());
    }

    public static String getLoggedInUser(Context context) {
        return PrefsUtils.getString(context, "KEY_USER_LOGIN");
    }

    public static boolean isLoggedIn(Context context) {
        return !"".equals(getLoggedInUser(context));
    }

    public static String getUserImageUrl(Context context) {
        return PrefsUtils.getString(context, "KEY_USER_IMAGE_URL");
    }

    public static String getUserFullName(Context context) {
        // Name and last name are joined with a space, so both empty gives " ". StringUtil.isBlank
        // treats that as blank, and the login is returned instead; a name alone gives "Ann " with
        // its trailing space.
        String fullName = PrefsUtils.getString(context, "KEY_USER_NAME") + " " + PrefsUtils.getString(context, "KEY_USER_LAST_NAME");
        if (StringUtil.isBlank(fullName)) {
            fullName = PrefsUtils.getString(context, "KEY_USER_LOGIN");
        }
        return fullName;
    }

}
