/*
 * Runs one of two jobs chosen by kind. Kind 0 records the port on the activity and routes all
 * WebView traffic through a local SOCKS5 proxy on that port, with no bypass rules, and reports
 * completion to an ActivityAction. Any other kind restarts the process for the generation in port,
 * if the controller is not stopped and that generation is still current.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.pritelix.ulb.MainActivity;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

public final class ProxyOverrideTask implements Runnable {

    public final byte kind;

    public final WarpProcessManager controller;

    public final int port;

    public ProxyOverrideTask(WarpProcessManager controller, int port, byte kind) {
        this.kind = kind;
        this.controller = controller;
        this.port = port;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.controller.activity;
                activity.proxyPort = this.port;
                ArrayList proxyList = new ArrayList();
                ArrayList bypassList = new ArrayList();
                proxyList.add(new ProxyRule("socks5://127.0.0.1:" + this.port));

                // Throws before any override is set when the proxy override feature is
                // unsupported.
                if (!FeatureFlags.isSupported("PROXY_OVERRIDE")) throw new UnsupportedOperationException("Proxy override not supported");

                WebViewProviderAdapter holder = WebViewProviderLoader.proxyController;
                DirectExecutor executor = new DirectExecutor();
                ActivityAction callback = new ActivityAction(activity, (byte) 3);
                FeatureFlag overrideFeature = FeatureFlags.PROXY_OVERRIDE;
                FeatureFlag extendedFeature = FeatureFlags.PROXY_OVERRIDE_REVERSE_BYPASS;
                List list = Collections.unmodifiableList(proxyList);
                String[][] strArray = new String[list.size()][2];

                int n = 0;
                while (n < list.size()) {
                    strArray[n][0] = "*";
                    strArray[n][1] = ((ProxyRule) list.get(n)).url;
                    ++n;
                }

                String[] stringArray = (String[]) Collections.unmodifiableList(bypassList).toArray(new String[0]);
                ProxyControllerBoundaryInterface proxyControllerBoundaryInterface;
                // The proxy controller boundary is created lazily and cached in holder.boundary,
                // so later calls reuse it.
                if (overrideFeature.isSupported()) {
                    proxyControllerBoundaryInterface = (ProxyControllerBoundaryInterface) holder.boundary;
                    if (proxyControllerBoundaryInterface == null) {
                        proxyControllerBoundaryInterface = WebViewFactoryHolder.factory.getProxyController();
                        holder.boundary = proxyControllerBoundaryInterface;
                    }
                    // DirectExecutor runs the completion callback synchronously on the thread that
                    // hands it to the executor.
                    proxyControllerBoundaryInterface.setProxyOverride(strArray, stringArray, callback, executor);
                } else if (overrideFeature.isSupported() && extendedFeature.isSupported()) {
                    proxyControllerBoundaryInterface = (ProxyControllerBoundaryInterface) holder.boundary;
                    if (proxyControllerBoundaryInterface == null) {
                        proxyControllerBoundaryInterface = WebViewFactoryHolder.factory.getProxyController();
                        holder.boundary = proxyControllerBoundaryInterface;
                    }
                    proxyControllerBoundaryInterface.setProxyOverride(strArray, stringArray, callback, executor, false);
                } else {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                break;
            }
            default: {
                // 此时 port 字段存放的是进程代次
                synchronized (this.controller) {
                    // Checking under the controller's lock means a stop, or a newer generation,
                    // between scheduling and now cancels the restart.
                    if (this.controller.stopped || this.port != this.controller.generation) {
                        return;
                    }
                }
                this.controller.startProcess(this.port);
            }
        }
    }
}
