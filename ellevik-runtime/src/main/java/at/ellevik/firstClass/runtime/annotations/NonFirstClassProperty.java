package at.ellevik.firstClass.runtime.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field annotated with this annotation will not be considered a property.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD})
public @interface NonFirstClassProperty {
}
