/*
 * Shows a password prompt over an Activity and, when the typed text equals the value from
 * Tools.getPasswordByImei for that context, runs one of three actions picked by the constructor's
 * action code. The constructor inflates the dialog_password_confirmation layout, sets its title,
 * builds the AlertDialog and wires both buttons; show() only displays it. The positive button
 * checks for empty input first, then the password, then whether the Activity is a MainActivity,
 * and it closes the dialog only when all three pass.
 */
package br.com.velnorex.apps.manager.util.components;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.velnorex.apps.manager.MainActivity;
import br.com.velnorex.apps.manager.R;
import br.com.velnorex.apps.manager.util.Tools;

public class PasswordConfirmationDialog {
    /**
     * Action code: 1 calls callClearDataAction and 2 calls uninstallFile on MainActivity with the
     * clicked application, 3 calls Tools.moveApplication. Any other value runs nothing, but a
     * correct password still dismisses.
     */
    int action = 0;

    private EditText edtTextPasswordConfirmation;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private Activity context;
    private TextInputLayout inputPassword;
    /**
     * Passed unchanged to the MainActivity call for actions 1 and 2; action 3 does not read it.
     */
    private String clickedApplication;

    public PasswordConfirmationDialog(Activity context, String clickedApplication, int action){
        this.clickedApplication = clickedApplication;
        this.context = context;
        this.action = action;

        builder =  new AlertDialog.Builder(context);
        // Inflated with a null parent because the builder attaches the view itself through
        // setView.
        View confirmationDialogLayout = context.getLayoutInflater().inflate(R.layout.dialog_password_confirmation, null);
        this.edtTextPasswordConfirmation = (EditText) confirmationDialogLayout.findViewById(R.id.dialog_password_confirmation_message);
        this.inputPassword = (TextInputLayout) confirmationDialogLayout.findViewById(R.id.dialog_password_confirmation_input);

        LinearLayout titleContainer = (LinearLayout) confirmationDialogLayout.findViewById(R.id.custom_dialog_title_container);
        titleContainer.setVisibility(View.VISIBLE);
        TextView title = ((TextView) confirmationDialogLayout.findViewById(R.id.custom_dialog_title));
        title.setText("Informe a senha para confirmar a operação");
        AppCompatButton positiveButton = (AppCompatButton) confirmationDialogLayout.findViewById(R.id.custom_dialog_positive_button);
        AppCompatButton negativeButton = (AppCompatButton) confirmationDialogLayout.findViewById(R.id.custom_dialog_negative_button);
        builder.setView(confirmationDialogLayout);
        dialog = builder.create();

        // The listeners go on the layout's own buttons rather than AlertDialog button slots, so
        // the buttons close the dialog only through the explicit dismiss calls in these listeners.
        positiveButton.setOnClickListener(getPositiveButtonListener());
        negativeButton.setOnClickListener(getNegativeButtonListener());
    }

    private View.OnClickListener getPositiveButtonListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sets an error without checking the password; both error branches
                // leave the dialog open so the user can try again.
                if(edtTextPasswordConfirmation.getText() != null && !edtTextPasswordConfirmation.getText().toString().isEmpty()){
                    if(isPasswordCorrect(edtTextPasswordConfirmation.getText().toString())){
                        // If the context is not a MainActivity, a correct password does nothing
                        // and the dialog stays open, since the dismiss sits inside this check.
                        if(context instanceof MainActivity){
                            if(action == 1){
                                ((MainActivity) context).callClearDataAction(clickedApplication);
                            } else if(action == 2){
                                ((MainActivity) context).uninstallFile(clickedApplication);
                            }
                            else if (action == 3) {
                                Tools.moveApplication(context, "br.com.velnorex.apps.launcher");
                                Toast.makeText(context, "Launcher configurado para modo de segurança!", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    } else {
                        // The error shows on the TextInputLayout under the field; a later attempt
                        // replaces it only by setting another error.
                        inputPassword.setError("Senha incorreta");
                    }
                } else {
                    inputPassword.setError("O campo é obrigatório");
                }
            }
        };
    }

    private View.OnClickListener getNegativeButtonListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
    }

    private boolean isPasswordCorrect(String inputPassword){
        // Exact, case-sensitive String.equals against a value fetched again from the context on
        // every attempt; nothing is cached between tries.
        return inputPassword.equals(Tools.getPasswordByImei(context));
    }

    public void show(){
        dialog.show();
    }
}
