// Stand-in for the JEX framework's annotation.
package jex.agent.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A work of a service, found by its id (a request's WORK_ID). */
@Retention(RetentionPolicy.RUNTIME)
public @interface JexAgentWork {
	String id();

	String name() default "";
}
