/*
 * Stand-in for the platform's form view (kd.bos.form.IFormView): the page a user sees, here only
 * its tip messages. The form host hands the view to the plugin.
 */
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String message);
}
