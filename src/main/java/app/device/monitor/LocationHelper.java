/*
 * Wraps a Baidu location client in an RxJava Observable that reports one position fix. Subscribing
 * creates and starts a new client with a listener. An accepted fix is logged as an analytics event
 * with its longitude and latitude, then emitted, and the stream completes. A null or unaccepted
 * result ends the stream with error code 10001. Disposing the subscription stops the client and
 * removes the listener.
 */
package app.device.monitor;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.core.AppState;

import io.reactivex.Observable;

import me.zennerel.core.model.PwError;

import org.json.JSONObject;

public class LocationHelper {

    public static Observable<BDLocation> observeLocation() {
        return Observable.create(emitter -> {
            // Each subscription builds its own client, so two subscribers start two independent
            // location requests.
            LocationClient locationClient = new LocationClient(AppState.INSTANCE.getApplication());
            BDLocationListener locationListener = new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    if (bdLocation == null) {
                        emitter.onError(new PwError(10001, "unknown address", null));
                    } else {
                        int type = bdLocation.getLocType();
                        // Only these four result types count as a fix; any other type goes to the
                        // error branch below.
                        if (type == BDLocation.TypeNetWorkLocation || type == BDLocation.TypeGpsLocation
                                || type == BDLocation.TypeOffLineLocation || type == BDLocation.TypeCacheLocation) {

                            // Analytics failures are swallowed so that logging cannot keep the fix
                            // from being emitted.
                            try {
                                JSONObject prop = new JSONObject();
                                prop.put("lon", bdLocation.getLongitude());
                                prop.put("lat", bdLocation.getLatitude());
                                SensorsDataAPI.sharedInstance(AppState.INSTANCE.getApplication()).track("location", prop);
                            } catch (Exception ignore) {
                            }

                            emitter.onNext(bdLocation);
                            // Calls emitter.onComplete() right after the first accepted fix, so one
                            // subscription yields at most one location.
                            emitter.onComplete();
                        } else {
                            emitter.onError(new PwError(10001, "unknown address", null));
                        }
                    }
                }

                @Override
                public void onConnectHotSpotMessage(String s, int i) {}
            };

            locationClient.registerLocationListener(locationListener);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // Coordinates come back in the GCJ-02 datum rather than WGS-84.
            option.setCoorType("gcj02");

            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.start();

            // RxJava runs this on dispose and also after onComplete or onError, so the client is
            // stopped once the first result arrives.
            emitter.setCancellable(() -> {
                locationClient.stop();
                locationClient.unRegisterLocationListener(locationListener);
            });
        });
    }
}
