package renretia.ui.jsp.tag;

import renretia.model.Result;

/**
 * Holds one result for the tags in its body.
 */
public class ResultTag extends AbstractTag {

    private Result result;

    public ResultTag() {
        super("result", ResultTag.class);
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

}
