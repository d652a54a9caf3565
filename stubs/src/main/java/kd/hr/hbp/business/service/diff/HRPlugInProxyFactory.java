// Stand-in for the hosting platform (HR base layer): creates extension-point proxies. No extensions are installed.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new HRPluginProxy<>();
    }
}
