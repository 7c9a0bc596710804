// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;

/** A text label: keeps the text the user sees and the tips added to it. */
public class Label extends Control implements TipsSupport {

    private String text;
    private final List<Tips> tips = new ArrayList<Tips>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void addTips(Tips tips) {
        this.tips.add(tips);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
