package app.network;

import app.auth.AuthToken;

/**
 *  Calls endpoint POST /account/refresh-token with the stored refresh token as body.
 */
public class RefreshTokenOperation extends AsyncOperation {

    private final AuthToken tokenProvider;

    public RefreshTokenOperation(AuthToken tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @Override
    public HttpRequest buildRequest() {
        String refreshToken = tokenProvider.getRefreshToken();
        // No withAuth, so no Authorization header is sent. The refresh token is written as the
        // body as is, under Content-Type application/json.
        return HttpRequest.create("/account/refresh-token")
                .post()
                .withBody(refreshToken);
    }
}
