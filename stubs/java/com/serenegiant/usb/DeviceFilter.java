// Stands in for UVCCamera's com.serenegiant.usb.DeviceFilter (no com.serenegiant artifact is served)
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/** One &lt;usb-device&gt; of a filter resource; -1 matches any value. */
public final class DeviceFilter {
    public final int vendorId;
    public final int productId;
    public final int deviceClass;
    public final int deviceSubclass;
    public final int deviceProtocol;

    DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass, int deviceProtocol) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
    }

    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // Only these five attributes are read, so the library's manufacturer, product
                    // and serial filters in the XML are ignored.
                    filters.add(new DeviceFilter(attr(parser, "vendor-id"), attr(parser, "product-id"),
                            attr(parser, "class"), attr(parser, "subclass"), attr(parser, "protocol")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad device filter " + deviceFilterXmlId, e);
        }
        return filters;
    }

    private static int attr(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.isEmpty()) {
            return -1;
        }
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    public boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matchesClass(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesClass(int cls, int subclass, int protocol) {
        return (deviceClass == -1 || cls == deviceClass) && (deviceSubclass == -1 || subclass == deviceSubclass)
                && (deviceProtocol == -1 || protocol == deviceProtocol);
    }
}
