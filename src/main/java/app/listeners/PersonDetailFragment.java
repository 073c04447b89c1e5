/*
 * Builds the person form. It inflates the layout, looks up each input field, and attaches a date
 * picker to the issue and expiry date fields. It then fills the fields from the repository's
 * selected person when there is one. All views and helpers live in public fields that are only set
 * once onCreateView has run.
 */
package app.listeners;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import d.a.a.a.database.PersonRepository;
import app.model.Person;
import app.ui.helper.DatePickerHelper;
import app.util.CommonUtils;

import nl.selraro.android.fingerprintreader.R;

/**
 * Shows the details of a person
 */
public class PersonDetailFragment extends Fragment {
    public PersonRepository personRepository;
    public EditText nameText;
    public EditText addressText;
    public EditText zipcodeText;
    public EditText cityText;
    public RadioButton maleYesButton;
    public RadioButton maleNoButton;
    public EditText issueDateText;
    public EditText expiryDateText;
    public EditText documentNumberText;
    public EditText remarksText;
    /**
     * Holds the eight text inputs in form order; the two radio buttons are not part of it.
     */
    public EditText[] editTexts;
    public DatePickerHelper issueDatePicker;
    public DatePickerHelper expiryDatePicker;

    /**
     * @return the fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person, container, false);

        // A new repository, bound to the hosting activity, is created each time the view is
        // created.
        personRepository = new PersonRepository(getActivity());

        nameText = view.findViewById(R.id.detailNameText);
        addressText = view.findViewById(R.id.detailAddressText);
        zipcodeText = view.findViewById(R.id.detailZipcodeText);
        cityText = view.findViewById(R.id.detailCityText);

        maleYesButton = view.findViewById(R.id.detailIsmaleYesButton);
        maleNoButton = view.findViewById(R.id.detailIsmaleNoButton);

        issueDateText = view.findViewById(R.id.detailDate1Text);
        expiryDateText = view.findViewById(R.id.detailDate2Text);
        documentNumberText = view.findViewById(R.id.detailDocumentnumberText);
        remarksText = view.findViewById(R.id.detailRemarksText);

        editTexts = new EditText[] {
            nameText,
            addressText,
            zipcodeText,
            cityText,
            issueDateText,
            expiryDateText,
            documentNumberText,
            remarksText
        };

        // Connect datepickers

        issueDatePicker = new DatePickerHelper(getActivity());
        // Each date field gets its own picker helper instance.
        issueDatePicker.attach(issueDateText);
        expiryDatePicker = new DatePickerHelper(getActivity());
        expiryDatePicker.attach(expiryDateText);

        // Set detail data
		Person selectedPerson = personRepository.getSelectedPerson();
        // With no selected person, every field keeps the value from the layout.
        if(selectedPerson != null) {
            nameText.setText(selectedPerson.name);
            addressText.setText(selectedPerson.address);
            zipcodeText.setText(selectedPerson.zipcode);
            cityText.setText(selectedPerson.city);
            // Both radio buttons are set from the single isMale value, so exactly one of them ends
            // up checked.
            maleYesButton.setChecked(selectedPerson.isMale);
            maleNoButton.setChecked(!selectedPerson.isMale);
            issueDateText.setText(CommonUtils.formatDate(selectedPerson.issueDate, false));
            expiryDateText.setText(CommonUtils.formatDate(selectedPerson.expiryDate, false));
            documentNumberText.setText(selectedPerson.documentNumber);
            remarksText.setText(selectedPerson.remarks);
        }
        return view;
    }
}
