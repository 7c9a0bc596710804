// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A control of a form, found by its key. The view side creates the controls of a form from the metadata
 * ("controls": key -> type) and binds each one to its view (setView). Listeners registered with addXxxListener are
 * kept in lists so the host can fire them (see getClickListeners / getItemClickListeners).
 */
public class Control implements TipsSupport {

    protected String key;
    protected IFormView view;

    private final List<ClickListener> clickListeners = new ArrayList<ClickListener>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<ItemClickListener>();
    private final List<Tips> tips = new ArrayList<Tips>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    /** Tips (hover/click help) shown next to the control: fields, labels and containers take them. */
    @Override
    public void addTips(Tips tips) {
        this.tips.add(tips);
    }

    public List<Tips> getTips() {
        return tips;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    /** Binds the control to the view it belongs to (done by the view side when it creates the control). */
    public void setView(IFormView view) {
        this.view = view;
    }

    /** The model of the view the control belongs to. */
    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
