/*
 * Holds the access token, refresh token and token type as plain public strings.
 */
package me.zennerel.core.model.user;

import me.zennerel.core.model.IModel;

public class PWTokenModel implements IModel {
    public String access_token;
    public String refresh_token;
    public String token_type;
}
