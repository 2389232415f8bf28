/*
 * Stand-in for the platform's form plugin base class (kd.bos.form.plugin.AbstractFormPlugin): holds
 * the view that the form host sets.
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
