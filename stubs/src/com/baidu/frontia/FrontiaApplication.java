// Stand-in for the Baidu Frontia SDK's FrontiaApplication (the push SDK's application base class).
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
