package renretia.fig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Configure {

    /**
     * A field set from the configuration file "with", key "name"; on a servlet without them, from
     * the path variable named like the field.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Value {

        String with() default "";

        String name() default "";

    }

}
