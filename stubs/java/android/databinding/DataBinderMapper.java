package android.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the data-binding library's DataBinderMapper (the 3.x base class generated mappers
 * extend; not served by the build's registries). Only the member the app overrides.
 */
public abstract class DataBinderMapper {

    /**
     * The mappers of the libraries this module depends on.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
