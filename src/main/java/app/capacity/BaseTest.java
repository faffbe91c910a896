/*
 * Holds the state a capacity test shares: its type and position, the input parameters from a
 * Command, and an output list that subclasses fill by slot and hand to a ResultListener.
 * initParams must run before putParam or putParamWithUnit, because both write into positions that
 * must already exist in that list. execute and abort have empty bodies here, so a test does
 * nothing unless a subclass overrides them.
 */
package app.capacity;

import android.content.Context;

import com.ixnebex.myspeed.common.TestType;
import com.ixnebex.myspeed.model.Command;
import com.ixnebex.myspeed.model.Param;

import java.util.ArrayList;

public class BaseTest {
    public TestType type;
    public int index;
    public ArrayList<Param> inputParams;
    public ArrayList<Param> outputParams;
    Context context;
    ResultListener listener;
    String errorMessage;
    boolean auto = false;
    volatile boolean stopRequested = false;

    BaseTest(Context context, Command command, int index) {
        // The command's type number is used as an ordinal into TestType, so a value outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        type = TestType.values()[command.getType()];
        this.index = index;
        inputParams = command.getInputParam();
        outputParams = new ArrayList<>();
        this.context = context;
    }

    public interface ResultListener {
        void onResult(ArrayList<Param> result);
    }

    /**
     * Appends thirteen entries, slots 0 to 12, with slots 2 to 12 null; it never clears the list
     * first, so calling it twice without clearing leaves 26 entries.
     */
    public void initParams() {
        // index and type, then empty slots that putParamWithUnit fills by position
        outputParams.add(new Param("Index", String.valueOf(index)));
        outputParams.add(new Param("Type", String.valueOf(type)));
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
        outputParams.add(null);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void clearStopRequested() {
        stopRequested = false;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public void setInputParams(ArrayList<Param> inputParams) {
        this.inputParams = inputParams;
    }

	public void putParam(int index, String paramName, String paramValue) {
        putParamWithUnit(index, paramName, paramValue, null);
    }

    /**
     * index must be below outputParams.size(), or get throws IndexOutOfBoundsException; an
     * existing Param is changed in place, so a listener still holding the list sees the new
     * values.
     */
    public void putParamWithUnit(int index, String paramName, String paramValue, String paramUnit) {
        Param param = outputParams.get(index);
        if (param == null) {
            param = new Param(paramName, paramValue, paramUnit);
        } else {
            param.setName(paramName);
            param.setValue(paramValue);
            param.setUnit(paramUnit);
        }
        outputParams.set(index, param);
    }

    public void execute() {
    }

    public void abort() {
    }
}
