// Stands in for the maker's toolkit annotation com.beldetia.common.annotations.PublicAPI, written from
// its callers: it marks classes of the public API and has no effect.
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface PublicAPI {
}
