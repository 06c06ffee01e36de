// Stand-in for the platform's annotation: marks a parameter that may be null.
package com.e1c.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable {
}
