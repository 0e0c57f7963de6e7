// Stand-in for the Baidu AI update SDK's UpdateInfo (the SDK is not served): the app reads none of
// its members, and the stand-in SDK never offers an update, so it is only a type.
package com.baidu.aiupdatesdk;

public class UpdateInfo {
}
