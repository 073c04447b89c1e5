/*
 * Data holder for a person's name, address, sex, dates, document number and remarks, with the id
 * from Record.
 */
package app.model;

import java.util.Date;

/**
 * Person record in the database
 */
public class Person extends Record {
	public String name;
	public String address;
	public String zipcode;
	public String city;

	public Date issueDate;
    public Date expiryDate;
    public Date registrationDate;

	public String remarks;
	public Boolean isMale;

	public String documentNumber;
}
