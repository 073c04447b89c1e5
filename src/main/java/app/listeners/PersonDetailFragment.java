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
    public EditText date1Text; // Issue date
    public EditText date2Text; // Expiry date
    public EditText documentNumberText;
    public EditText remarksText;
    public EditText[] editTexts;
    public DatePickerHelper date1Picker;
    public DatePickerHelper date2Picker;

    /**
     * @return the fragment view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person, container, false);

        personRepository = new PersonRepository(getActivity());
        getActivity();

        nameText = (EditText) view.findViewById(R.id.detailNameText);
        addressText = (EditText) view.findViewById(R.id.detailAddressText);
        zipcodeText = (EditText) view.findViewById(R.id.detailZipcodeText);
        cityText = (EditText) view.findViewById(R.id.detailCityText);

        maleYesButton = (RadioButton) view.findViewById(R.id.detailIsmaleYesButton);
        maleNoButton = (RadioButton) view.findViewById(R.id.detailIsmaleNoButton);

        date1Text = (EditText) view.findViewById(R.id.detailDate1Text);
        date2Text = (EditText) view.findViewById(R.id.detailDate2Text);
        documentNumberText = (EditText) view.findViewById(R.id.detailDocumentnumberText);
        remarksText = (EditText) view.findViewById(R.id.detailRemarksText);

        // Only text fields are listed here; the two radio buttons are kept apart because they are
        // not EditText.
        editTexts = new EditText[] {
            nameText,
            addressText,
            zipcodeText,
            cityText,
            date1Text,
            date2Text,
            documentNumberText,
            remarksText
        };

        // Connect datepickers

        date1Picker = new DatePickerHelper(getActivity());
        // Each date field gets its own picker, so the issue and expiry dates are chosen
        // independently.
        date1Picker.attach(date1Text);
        date2Picker = new DatePickerHelper(getActivity());
        date2Picker.attach(date2Text);

        // Set detail data
		Person selectedPerson = personRepository.getSelectedPerson();
        // Without a selected person, every field keeps its layout default.
        if(selectedPerson != null) {
            nameText.setText(selectedPerson.name);
            addressText.setText(selectedPerson.address);
            zipcodeText.setText(selectedPerson.zipcode);
            cityText.setText(selectedPerson.city);
            // Both buttons are set explicitly so that exactly one of them ends up checked.
            maleYesButton.setChecked(selectedPerson.isMale);
            maleNoButton.setChecked(!selectedPerson.isMale);
            date1Text.setText(CommonUtils.formatDate(selectedPerson.issueDate, false));
            date2Text.setText(CommonUtils.formatDate(selectedPerson.expiryDate, false));
            documentNumberText.setText(selectedPerson.documentNumber);
            remarksText.setText(selectedPerson.remarks);
        }
        return view;
    }
}
