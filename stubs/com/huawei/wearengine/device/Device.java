// Stand-in for the Huawei Wear Engine's Device (a connected Huawei watch); the Wear Engine SDK is not served.
package com.huawei.wearengine.device;

public class Device {
}
