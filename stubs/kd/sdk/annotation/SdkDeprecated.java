// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
