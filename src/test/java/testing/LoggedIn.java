package testing;

import android.app.Application;

import app.cache.user.AccountRepository;
import app.cache.user.UserDao;
import app.core.AppState;
import app.core.SettingsStore;
import app.util.PrefsUtils;
import me.zennerel.core.model.user.PWUserModel;
import stubserver.BackendState.Session;
import stubserver.StubServer;

/** A user logged in on the stand-in, stored in the app the way the login screens leave it. */
public final class LoggedIn {
    private LoggedIn() {
    }

    public static Session user(StubServer server, String phone) {
        Session session = server.state().createUser(phone, "secret1");
        PWUserModel model = new PWUserModel();
        model.userId = session.user.userId;
        model.state = 1;
        model.name = session.user.name;
        model.avatar = session.user.avatar;
        Application app = AppState.INSTANCE.getApplication();
        AccountRepository.INSTANCE.saveAccount(model, false).blockingFirst();
        PrefsUtils.INSTANCE.putUserString(app, model.userId, "accessToken", session.authorization());
        PrefsUtils.INSTANCE.putUserString(app, model.userId, "refreshToken", session.refreshToken);
        AccountRepository.INSTANCE.updateLoginState(model.userId, 1).blockingFirst();
        // The app's own restore at its start may still clear the user id and token meanwhile: then
        // the user's database can't be opened, and they are set again.
        for (int attempt = 1; ; attempt++) {
            SettingsStore.INSTANCE.setUserId(model.userId);
            SettingsStore.INSTANCE.setAccessToken(session.authorization());
            try {
                UserDao.INSTANCE.replaceUserFlag(model).blockingFirst();
            } catch (RuntimeException e) {
                if (attempt == 3) {
                    throw e;
                }
            }
            if (SettingsStore.INSTANCE.getUserId() == model.userId) {
                return session;
            }
        }
    }
}
