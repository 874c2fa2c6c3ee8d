// Stand-in for the NGM UI core (com.bralevo.ngm.uicore, part of the native table-game engine): binds a view method to the layout element of the given name.
package com.bralevo.ngm.uicore.stage.views;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ViewElement {
	String value();
}
