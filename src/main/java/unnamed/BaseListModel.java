/*
 * Response model that exposes its parsed list of items through getItems, alongside the inherited
 * meta.
 */
package unnamed;

import java.util.ArrayList;

public abstract class BaseListModel<T> extends BaseResponse {
    public abstract ArrayList<T> getItems();
}
