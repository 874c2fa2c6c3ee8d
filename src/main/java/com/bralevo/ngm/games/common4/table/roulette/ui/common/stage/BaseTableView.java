/*
 * View contract for table scenes, adding the pane bound to the view element named paytable.
 */
package com.bralevo.ngm.games.common4.table.roulette.ui.common.stage;

import com.bralevo.ngm.games.common4.core.ui.view.BaseMainView;
import com.bralevo.ngm.uicore.stage.views.ViewElement;
import com.bralevo.ngm.uicore.widget.parents.Pane;

public interface BaseTableView extends BaseMainView {

	@ViewElement("paytable")
	Pane paytable();
}
