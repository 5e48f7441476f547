/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form;

/** How a shown form opens: show type, target container, inline css. */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey) + (inlineStyleCss == null ? "" : " " + inlineStyleCss);
    }
}
