package stubs;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.IRequestHandler;
import com.adjust.sdk.ResponseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for Adjust's servers: takes each package the Adjust SDK sends, keeps the event tokens,
 * and answers that it was received.
 */
public class AdjustServer implements IRequestHandler {
    private static final List<String> eventTokens = new ArrayList<String>();
    private IPackageHandler packageHandler;

    public static synchronized List<String> eventTokens() {
        return new ArrayList<String>(eventTokens);
    }

    static synchronized void reset() {
        eventTokens.clear();
    }

    @Override
    public void init(IPackageHandler packageHandler) {
        this.packageHandler = packageHandler;
    }

    @Override
    public void sendPackage(ActivityPackage activityPackage, int queueSize) {
        String eventToken = activityPackage.getParameters().get("event_token");
        if (eventToken != null) {
            synchronized (AdjustServer.class) {
                eventTokens.add(eventToken);
            }
        }
        // Adjust's request handler posts each package to Adjust's servers; this one sends nothing
        // and answers every package as a success with an empty JSON body.
        ResponseData response = ResponseData.buildResponseData(activityPackage);
        response.success = true;
        response.jsonResponse = new JSONObject();
        packageHandler.sendNextPackage(response);
    }

    @Override
    public void teardown() {
    }
}
