// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form;

import kd.bos.entity.Tips;

/** A control that can show tips (hover/click help) next to it. */
public interface TipsSupport {

    void addTips(Tips tips);
}
