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
        SettingsStore.INSTANCE.setUserId(model.userId);
        SettingsStore.INSTANCE.setAccessToken(session.authorization());
        PrefsUtils.INSTANCE.putUserString(app, model.userId, "accessToken", session.authorization());
        PrefsUtils.INSTANCE.putUserString(app, model.userId, "refreshToken", session.refreshToken);
        AccountRepository.INSTANCE.updateLoginState(model.userId, 1).blockingFirst();
        UserDao.INSTANCE.replaceUserFlag(model).blockingFirst();
        return session;
    }
}
