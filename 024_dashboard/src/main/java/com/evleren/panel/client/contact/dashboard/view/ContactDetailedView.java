/*
 * Builds the Vaadin panel for one contact's details. It has a header with a caption label and a
 * fields button, three text fields for name, company and job title, and seven section containers,
 * each tagged with a ContactField. A delete, edit and save button row follows, and a separate
 * hidden layout holds a centred message. Every piece of visible text comes from passing one of the
 * key constants to rootUI.__, and the combo-box type lists are computed that way once for each
 * view. The inner row classes need an enclosing view instance because they read its rootUI and
 * type lists, and each row keeps a long id that stays -1 until its setter is called. The view adds
 * no listeners and changes no visibility after construction; it only exposes its components
 * through getters.
 */
package com.evleren.panel.client.contact.dashboard.view;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.vaadin.ui.ShortcutBlockingComboBox;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextArea;
import com.evleren.panel.vaadin.ui.ShortcutBlockingTextField;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two children share this layout: mainLayout with the contact form and emptyLayout with the
 * message. Both get expand ratio 1, and only mainLayout starts visible. The nested classes below
 * are the parts that go into the form: small icon buttons and one row layout per kind of contact
 * entry.
 */
public class ContactDetailedView extends VerticalLayout
{
    /**
     * Serial version UID for serialization.
     */
    private static final long serialVersionUID = -6207660627650532417L;
    
    
    /**
     * Each constant below is a key, not display text: the constructor, the row layouts and
     * getContactFieldLabel pass it to rootUI.__ and show whatever string that call returns.
     */
    private static final String DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.description";
    private static final String NAME_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.name";
    private static final String NAME_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.nameDescription";
    private static final String COMPANY_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.company";
    private static final String COMPANY_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.companyDescription";
    private static final String JOB_TITLE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.jobTitle";
    private static final String JOB_TITLE_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.jobTitleDescription";
    private static final String EMAIL_ADDRESS_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.emailAddressDescription";
    private static final String PHONE_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneDescription";
    private static final String ADDRESS_ONE_LABEL= "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addressOne";
    private static final String ADDRESS_ONE_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.adressOneDescription";
    private static final String ADDRESS_TWO_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addressTwo";
    private static final String ADDRESS_TWO_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addressTwoDescription";
    private static final String CITY_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.city";
    private static final String CITY_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.cityDescription";
    private static final String STATE_PROVINCE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.stateProvince";
    private static final String STATE_PROVINCE_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.stateProvinceDescription";
    private static final String POSTAL_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.postal";
    private static final String POSTAL_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.postalDescription";
    private static final String COUNTRY_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.country";
    private static final String COUNTRY_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.countryDescription";
    private static final String IM_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imDescription";
    private static final String WEBSITE_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.websiteDescription";
    private static final String LABEL_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.label";
    private static final String WEBSITE_LABEL_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.websiteLabel";
    private static final String NOTES_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.notesDescription";
    private static final String NOTES_LABEL_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.notesLabel";
    private static final String CUSTOM_FIELD_DESCRIPTION_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.customFieldDescription";
    private static final String CUSTOM_FIELD_LABEL_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.customFieldLabel";
    /**
     * SAVE_LABEL, DELETE_LABEL and EDIT_LABEL give the captions of the three control buttons the
     * constructor builds, and CANCEL_LABEL is not resolved anywhere in this class.
     */
    private static final String SAVE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.save";
    private static final String DELETE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.delete";
    private static final String ADD_REMOVE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addRemoveFields";
    private static final String EDIT_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.edit";
    /**
     * CANCEL_LABEL is reachable from outside only through the static getCancelLabel, alongside
     * getEditLabel, so both key strings are available without a view instance.
     */
    private static final String CANCEL_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.cancel";
    private static final String EMAIL_ADDRESS_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.emailAddress";
    private static final String PHONE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phone";
    private static final String ADDRESS_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.address";
    private static final String IM_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imAddress";
    private static final String WEBSITE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.website";
    private static final String NOTES_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.notes";
    private static final String CUSTOM_FIELD_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.customField";
    /**
     * The address, phone, email and IM type keys that follow are resolved in the constructor into
     * the four type lists, in the order given there, not in the order declared here.
     */
    private static final String ADDRESS_HOME_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addressHome";
    private static final String ADDRESS_WORK_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addressWork";
    private static final String ADDRESS_OTHER_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.addressOther";
    private static final String PHONE_MOBILE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneMobile";
    private static final String PHONE_WORK_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneWork";
    private static final String PHONE_HOME_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneHome";
    private static final String PHONE_HOME_FAX_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneHomeFax";
    private static final String PHONE_OTHER_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneOther";
    private static final String PHONE_PAGER_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phonePager";
    private static final String PHONE_WORK_FAX_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneWorkFax";
    private static final String PHONE_CAR_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.phoneCar";
    private static final String EMAIL_HOME_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.emailHome";
    private static final String EMAIL_WORK_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.emailWork";
    private static final String EMAIL_OTHER_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.emailOther";    
    private static final String IM_AIM_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imAIM";
    private static final String IM_HANGOUTS_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imHangouts";
    private static final String IM_ICQ_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imICQ";
    private static final String IM_JABBER_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imJabber";
    private static final String IM_OTHER_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imOther";
    private static final String IM_QQ_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imQQ";
    private static final String IM_SKYPE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imSkype";
    private static final String IM_WINDOWS_LIVE_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imWindowsLive";
    private static final String IM_YAHOO_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imYahoo";
    /**
     * These four keys give the input prompts of the type combo boxes in the email, phone, address
     * and IM rows.
     */
    private static final String EMAIL_COMBO_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.eCombo";
    private static final String PHONE_COMBO_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.pCombo";
    private static final String ADDRESS_COMBO_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.aCombo";
    private static final String IM_COMBO_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.imCombo";
    /**
     * Resolved once for emptyLabel, the only component of the layout that starts hidden.
     */
    private static final String EMPTY_DIRECTORY_LABEL = "com.evleren.panel.lib.vaadin.contact.ui.view.ContactDetailedView.selectContact";
    
    
    // CHECKSTYLE:OFF
    public static enum ContactField 
    {
        /**
         * The constants are declared in the order email, phone, address, IM, website, notes,
         * custom. The containers are added in a different order, with custom before notes, so
         * ordinal() does not give the on-screen position.
         */
        EMAIL(EMAIL_ADDRESS_LABEL), PHONE(PHONE_LABEL), ADDRESS(ADDRESS_LABEL), IM(IM_LABEL), WEBSITE(WEBSITE_LABEL), NOTES(NOTES_LABEL), CUSTOM(CUSTOM_FIELD_LABEL);
        
        /**
         * Assigned once by the constructor and never changed afterwards; it holds the raw key, not
         * resolved text.
         */
        private String i18nkey;
        
        ContactField(String i18nKey)
        {
            this.i18nkey = i18nKey;
        }
        
        /**
         * Returns the unresolved key; getContactFieldLabel is the method that turns it into the
         * string shown in the section caption.
         */
        public String getKey()
        {
            return this.i18nkey;
        }
    }
    // CHECKSTYLE:ON
    
    private static Logger logger = LoggerFactory.getLogger(ContactDetailedView.class);
    
    
    /**
     * These are instance fields despite the upper-case names, because they are built from this
     * view's rootUI in the constructor. Each holds the resolved strings, so a later change in what
     * rootUI.__ returns is not reflected. Arrays.asList makes them fixed-size lists backed by an
     * array.
     */
    private final List<String> ADDRESS_TYPES;
    private final List<String> PHONE_NUMBER_TYPES;
    private final List<String> EMAIL_ADDRESS_TYPES;
    private final List<String> IM_ADDRESS_TYPES;
    
    /**
     * Used as the width of the header, the base text fields, every section container and the
     * control row, and also as the height of the control row.
     */
    private static final String DEFAULT_VLAYOUT_WIDTH = "99%";
    private static final String DEFAULT_LARGE_BUTTON_WIDTH = "90px";
    /**
     * DEFAULT_BUTTON_WIDTH and DEFAULT_BUTTON_HEIGHT size the small icon buttons (new field,
     * remove and call), so all three render at the same 20 by 22 pixels.
     */
    private static final String DEFAULT_BUTTON_WIDTH = "20px";
    private static final String DEFAULT_BUTTON_HEIGHT = "22px";
    /**
     * The width of every field inside the row layouts, so each field fills the slot its expand
     * ratio gives it.
     */
    private static final String SIZE_FULL = "100%";

    
    /**
     * The constructor adds no rows to these containers. Each one has a resolved caption and a
     * ContactField in its data, so code holding only the component can tell which section it is.
     */
    private final VerticalLayout emailAddressContainerVLayout;
    private final VerticalLayout phoneNumberContainerVLayout;
    private final VerticalLayout addressContainerVLayout;
    private final VerticalLayout imContainerVLayout;
    private final VerticalLayout websiteContainerVLayout;
    private final VerticalLayout notesContainerVLayout;
    private final VerticalLayout customFieldsContainerVLayout;
    
    /**
     * Holds delete, edit and save, added in that order, and sits at the bottom of mainLayout.
     */
    private final HorizontalLayout controlButtonsLayout;
    
    /**
     * mainLayout holds the whole contact form. emptyLayout holds only the centred message and
     * starts hidden.
     */
    private final VerticalLayout mainLayout;
    private final VerticalLayout emptyLayout;
    
    private final Label emptyLabel;
    /**
     * contactLabel is the header caption. It takes the spare width of the header so the fields
     * button stays at the right edge.
     */
    private final Label contactLabel;
    
    /**
     * The three base text fields sit directly under the header, outside any section container.
     */
    private final ShortcutBlockingTextField nameTextField;
    private final ShortcutBlockingTextField companyTextField;
    private final ShortcutBlockingTextField jobTitleTextField;
    
    /**
     * No click listeners are attached to any of these buttons here. They are exposed through
     * getters.
     */
    private final Button fieldsButton;
    private final Button editButton;
    private final Button deleteButton;
    private final Button saveButton;
    
    /**
     * Kept so that getContactFieldLabel and every inner row layout can resolve their keys through
     * the same rootUI the view was built with.
     */
    private final ClientRootUI rootUI;
    
    /**
     * Constructor for contact detailed view.
     */
    public ContactDetailedView(final ClientRootUI rootUI) 
    {
        // Logged once for each view instance, before any component exists.
        logger.debug("Constructing.");
        
        // Assigned first because the field is what the inner row classes reach through the
        // enclosing instance. The type lists below use the parameter directly.
        this.rootUI = rootUI;
        
        // Three address types in the order home, work, other. This is the order the address combo
        // box lists them.
        ADDRESS_TYPES = Arrays.asList
        (
            new String[]
            {
                rootUI.__(ADDRESS_HOME_LABEL),
                rootUI.__(ADDRESS_WORK_LABEL),
                rootUI.__(ADDRESS_OTHER_LABEL)
            }
        );
        
        // Eight phone types: mobile, work, home, home fax, other, pager, work fax, car. Each key
        // is resolved once, here.
        PHONE_NUMBER_TYPES = Arrays.asList
        (
            new String[]
            {
                rootUI.__(PHONE_MOBILE_LABEL),
                rootUI.__(PHONE_WORK_LABEL),
                rootUI.__(PHONE_HOME_LABEL),
                rootUI.__(PHONE_HOME_FAX_LABEL),
                rootUI.__(PHONE_OTHER_LABEL),
                rootUI.__(PHONE_PAGER_LABEL),
                rootUI.__(PHONE_WORK_FAX_LABEL),
                rootUI.__(PHONE_CAR_LABEL)
            }
        );
        
        // Three email types in the order home, work, other, mirroring the address list.
        EMAIL_ADDRESS_TYPES = Arrays.asList
        (   
            new String[]
            {
                rootUI.__(EMAIL_HOME_LABEL),
                rootUI.__(EMAIL_WORK_LABEL),
                rootUI.__(EMAIL_OTHER_LABEL) 
            }
        );
        
        // Nine IM types. The combo box shows them in this order, which is not sorted by resolved
        // text.
        IM_ADDRESS_TYPES = Arrays.asList
        (   
            new String[]
            {
                rootUI.__(IM_AIM_LABEL),
                rootUI.__(IM_HANGOUTS_LABEL),
                rootUI.__(IM_ICQ_LABEL),
                rootUI.__(IM_JABBER_LABEL),
                rootUI.__(IM_OTHER_LABEL),
                rootUI.__(IM_QQ_LABEL),
                rootUI.__(IM_SKYPE_LABEL),
                rootUI.__(IM_WINDOWS_LIVE_LABEL),
                rootUI.__(IM_YAHOO_LABEL)
            }
        );
        
        
        // set the container properties
        
        setSizeFull();
        // A style hook for the theme; the view adds no other style names to itself.
        addStyleName("contact-detailed-view");
        
        
        
        // only one of these will be visible within this container
        // based on if there are contacts and if one is selected or not
        
        
        // constructing the main layout
        
        this.mainLayout = new VerticalLayout();
        // Full size so mainLayout can fill the view when emptyLayout is hidden.
        this.mainLayout.setSizeFull();
        
        // --- the description label and fields button horizontal layout
        
        HorizontalLayout headerLayout = new HorizontalLayout();
        // 99% rather than 100% like the other top-level rows of the form; height is left to the
        // content.
        headerLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        headerLayout.setHeightUndefined();
        
        // --- the description label
        
        this.contactLabel = new Label(rootUI.__(DESCRIPTION_LABEL));
        // Undefined size lets the label take its text's natural width, and the expand ratio below
        // hands it the remaining header width.
        this.contactLabel.setSizeUndefined();
        this.contactLabel.addStyleName("contact-header");
        headerLayout.addComponent(this.contactLabel);
        headerLayout.setComponentAlignment(this.contactLabel, Alignment.MIDDLE_LEFT);
        // contactLabel is the only header component with a ratio. It absorbs all spare width, so
        // the fields button keeps its natural width at the right.
        headerLayout.setExpandRatio(this.contactLabel, 1);
        
        this.fieldsButton = new Button(rootUI.__(ADD_REMOVE_LABEL));
        // The "link" style makes the theme draw the button as a link. The caption comes from
        // ADD_REMOVE_LABEL.
        this.fieldsButton.addStyleName("link");
        headerLayout.addComponent(this.fieldsButton);
        headerLayout.setComponentAlignment(this.fieldsButton, Alignment.MIDDLE_RIGHT);
        
        // The header is the first child of mainLayout, above the name field.
        this.mainLayout.addComponent(headerLayout);
        
        // ---
        
        this.nameTextField = new ShortcutBlockingTextField();
        // The same style, propagation key, prompt, tooltip, width and immediate setting are
        // repeated for the company and job title fields below.
        nameTextField.addStyleName("contact-base-textfield");
        // ESCAPE is registered through addPropagationKey on every text field in this file. The
        // combo boxes add ENTER as well.
        nameTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
        // The input prompt shows the resolved name key inside the field only while it is empty.
        // setDescription sets the tooltip.
        nameTextField.setInputPrompt(rootUI.__(NAME_LABEL));
        nameTextField.setDescription(rootUI.__(NAME_DESCRIPTION_LABEL));
        nameTextField.setWidth(DEFAULT_VLAYOUT_WIDTH);
        // In Vaadin 7, immediate mode sends each value change to the server when the field loses
        // focus or the user commits, instead of waiting for another server round trip.
        nameTextField.setImmediate(true); // for interactive mode
        
        this.companyTextField = new ShortcutBlockingTextField();
        companyTextField.addStyleName("contact-base-textfield");
        companyTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
        companyTextField.setInputPrompt(rootUI.__(COMPANY_LABEL));
        companyTextField.setDescription(rootUI.__(COMPANY_DESCRIPTION_LABEL));
        companyTextField.setWidth(DEFAULT_VLAYOUT_WIDTH);
        companyTextField.setImmediate(true); // for interactive mode
        
        this.jobTitleTextField = new ShortcutBlockingTextField();
        jobTitleTextField.addStyleName("contact-base-textfield");
        jobTitleTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
        jobTitleTextField.setInputPrompt(rootUI.__(JOB_TITLE_LABEL));
        jobTitleTextField.setDescription(rootUI.__(JOB_TITLE_DESCRIPTION_LABEL));
        jobTitleTextField.setWidth(DEFAULT_VLAYOUT_WIDTH);
        jobTitleTextField.setImmediate(true); // for interactive mode
        
        // Added in the order name, company, job title, directly below the header.
        this.mainLayout.addComponent(this.nameTextField);
        this.mainLayout.addComponent(this.companyTextField);
        this.mainLayout.addComponent(this.jobTitleTextField);
        
        // Each section container follows the same four steps: set 99% width, a resolved caption,
        // its ContactField as data, and then append to mainLayout.
        this.emailAddressContainerVLayout = new VerticalLayout();
        this.emailAddressContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.emailAddressContainerVLayout.setCaption(rootUI.__(EMAIL_ADDRESS_LABEL));
        // The data tag is the only link from a container back to its ContactField. Read it with
        // getData() and cast it to ContactField.
        this.emailAddressContainerVLayout.setData(ContactField.EMAIL);
        this.mainLayout.addComponent(this.emailAddressContainerVLayout);
        
        this.phoneNumberContainerVLayout = new VerticalLayout();
        this.phoneNumberContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.phoneNumberContainerVLayout.setCaption(rootUI.__(PHONE_LABEL));
        this.phoneNumberContainerVLayout.setData(ContactField.PHONE);
        this.mainLayout.addComponent(this.phoneNumberContainerVLayout);
        
        this.addressContainerVLayout = new VerticalLayout();
        this.addressContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.addressContainerVLayout.setCaption(rootUI.__(ADDRESS_LABEL));
        this.addressContainerVLayout.setData(ContactField.ADDRESS);
        this.mainLayout.addComponent(this.addressContainerVLayout);
        
        this.imContainerVLayout = new VerticalLayout();
        this.imContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.imContainerVLayout.setCaption(rootUI.__(IM_LABEL));
        this.imContainerVLayout.setData(ContactField.IM);
        this.mainLayout.addComponent(this.imContainerVLayout);
        
        this.websiteContainerVLayout = new VerticalLayout();
        this.websiteContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.websiteContainerVLayout.setCaption(rootUI.__(WEBSITE_LABEL));
        this.websiteContainerVLayout.setData(ContactField.WEBSITE);
        this.mainLayout.addComponent(this.websiteContainerVLayout);
        
        // Custom fields are added before notes, so notes is the last section above the control
        // buttons.
        this.customFieldsContainerVLayout = new VerticalLayout();
        this.customFieldsContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.customFieldsContainerVLayout.setCaption(rootUI.__(CUSTOM_FIELD_LABEL));
        this.customFieldsContainerVLayout.setData(ContactField.CUSTOM);
        this.mainLayout.addComponent(this.customFieldsContainerVLayout);
        
        this.notesContainerVLayout = new VerticalLayout();
        this.notesContainerVLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        this.notesContainerVLayout.setCaption(rootUI.__(NOTES_LABEL));
        // NOTES is stored here like the other tags, even though it comes last on screen.
        this.notesContainerVLayout.setData(ContactField.NOTES);
        this.mainLayout.addComponent(this.notesContainerVLayout);
        
        // the three control buttons (save, delete, edit/cancel)
        
        this.controlButtonsLayout = new HorizontalLayout();
        // The control row is as wide as the other rows of the form.
        this.controlButtonsLayout.setWidth(DEFAULT_VLAYOUT_WIDTH);
        // The 99% height, together with the expand ratio set on this row below, makes the row fill
        // the leftover height of mainLayout. Its bottom-aligned buttons then sit at the bottom of
        // the view.
        this.controlButtonsLayout.setHeight(DEFAULT_VLAYOUT_WIDTH);
        // Spacing adds the theme's gap between delete, edit and save.
        this.controlButtonsLayout.setSpacing(true); // leaves space between components
        
        // possible actions (delete, edit/cancel, save)
        
        deleteButton = new Button(rootUI.__(DELETE_LABEL));
        // All three control buttons share the 90px width, so their captions must fit in it.
        deleteButton.setWidth(DEFAULT_LARGE_BUTTON_WIDTH);
        this.controlButtonsLayout.addComponent(deleteButton);
        // Delete is alone at the left. The expanding edit slot pushes edit and save to the right.
        this.controlButtonsLayout.setComponentAlignment(deleteButton, Alignment.BOTTOM_LEFT);
        
        editButton = new Button(rootUI.__(EDIT_LABEL));
        editButton.setWidth(DEFAULT_LARGE_BUTTON_WIDTH);
        this.controlButtonsLayout.addComponent(editButton);
        this.controlButtonsLayout.setComponentAlignment(editButton, Alignment.BOTTOM_RIGHT);
        // Edit is the only button with a ratio, so its slot takes all spare width. Aligned
        // BOTTOM_RIGHT, the button sits just left of save.
        this.controlButtonsLayout.setExpandRatio(editButton, 1);
        
        saveButton = new Button(rootUI.__(SAVE_LABEL));
        saveButton.setWidth(DEFAULT_LARGE_BUTTON_WIDTH);
        this.controlButtonsLayout.addComponent(saveButton);
        // Save is the rightmost control.
        this.controlButtonsLayout.setComponentAlignment(saveButton, Alignment.BOTTOM_RIGHT);
        
        this.mainLayout.addComponent(this.controlButtonsLayout);
        // This row is the only child of mainLayout with an expand ratio. The header, the text
        // fields and the containers keep their natural height, and this row takes the rest.
        this.mainLayout.setExpandRatio(this.controlButtonsLayout, 1);
        
        // mainLayout is added first and is the visible child at the end of construction.
        addComponent(this.mainLayout);
        // Ratio 1 on both children: when one is hidden, the visible one takes the whole height.
        setExpandRatio(this.mainLayout, 1);
        
        
        // empty contact list
        
        this.emptyLayout = new VerticalLayout();
        // Full size so the message can be centred in the whole view.
        this.emptyLayout.setSizeFull();
        
        this.emptyLabel = new Label(rootUI.__(EMPTY_DIRECTORY_LABEL));
        // Undefined size keeps the label as small as its text, so MIDDLE_CENTER alignment can
        // centre it.
        this.emptyLabel.setSizeUndefined();
        this.emptyLayout.addComponent(this.emptyLabel);
        this.emptyLayout.setComponentAlignment(this.emptyLabel, Alignment.MIDDLE_CENTER);
        
        // Hidden from the start. Nothing in this class shows it later; getEmptyLayout and
        // getMainLayout expose both layouts.
        this.emptyLayout.setVisible(false);
        
        addComponent(this.emptyLayout);
        // The same ratio as mainLayout, so either layout fills the view when it is the only one
        // visible.
        setExpandRatio(this.emptyLayout, 1);
    }
    
    
    
    // CHECKSTYLE:OFF
    
    // FOR ALL
    
    /**
     * Returns the mainLayout.
     * @return mainLayout object
     */
    public VerticalLayout getMainLayout()
    {
        // Returns the single mainLayout built in the constructor, the same instance on every call.
        return mainLayout;
    }
    
    /**
     * Returns the emptyLayout
     * @return emptyLayout object
     */
    public VerticalLayout getEmptyLayout()
    {
        // Returns the message layout, which is hidden until something calls setVisible(true) on
        // it.
        return emptyLayout;
    }
    
    /**
     * Returns the description label.
     * @return description label
     */
    public static String getDescriptionLabel()
    {
        // These static getters return key strings, not resolved text. Pass them to rootUI.__ to
        // get what is shown.
        return DESCRIPTION_LABEL;
    }
    
    /**
     * Returns the edit label.
     * @return edit label
     */
    public static String getEditLabel()
    {
        // The key used for the edit button's caption at construction.
        return EDIT_LABEL;
    }
    
    /**
     * Returns the cancel label.
     * @return cancel label
     */
    public static String getCancelLabel()
    {
        // The only way outside this class to get the cancel key, since no component here resolves
        // it.
        return CANCEL_LABEL;
    }
    
    
    // LABELS
    
    
    public Label getContactLabel()
    {
        // The header label whose initial text is the resolved DESCRIPTION_LABEL.
        return this.contactLabel;
    }
    
    
    // BUTTONS
    
    public Button getFieldsButton()
    {
        // The link-styled header button. It comes with no listener.
        return this.fieldsButton;
    }
    
    
    // TEXTFIELDS
    
    
    public ShortcutBlockingTextField getNameTextField()
    {
        // The three base text field getters return the same instances that were added to
        // mainLayout.
        return this.nameTextField;
    }
    
    public ShortcutBlockingTextField getCompanyTextField()
    {
        return this.companyTextField;
    }
    
    public ShortcutBlockingTextField getJobTitleTextField()
    {
        return this.jobTitleTextField;
    }
    
    
    // EMAIL SPECIFIC FIELDS
    
    
    public List<String> getEmailAddressTypes()
    {
        // Returns the list itself, not a copy. Calls like add or remove throw
        // UnsupportedOperationException because the list is fixed-size. set() would change the
        // text that EmailLayouts built later put in their combo box.
        return this.EMAIL_ADDRESS_TYPES;
    }
    
    public VerticalLayout getEmailAddressContainerVLayout()
    {
        // The container has caption EMAIL_ADDRESS_LABEL and data ContactField.EMAIL.
        return this.emailAddressContainerVLayout;
    }
    
    
    // PHONE SPECIFIC FIELDS
    
    
    public List<String> getPhoneNumberTypes()
    {
        // The same fixed-size, shared list as the other type getters, with eight entries.
        return this.PHONE_NUMBER_TYPES;
    }
    
    public VerticalLayout getPhoneNumberContainerVLayout()
    {
        return this.phoneNumberContainerVLayout;
    }
    
    
    // ADDRESS SPECIFIC FIELDS
    
    
    public List<String> getAddressTypes()
    {
        // The same fixed-size, shared list, with three entries.
        return this.ADDRESS_TYPES;
    }
    
    public VerticalLayout getAddressContainerVLayout()
    {
        return this.addressContainerVLayout;
    }
    
    // IM
    
    public List<String> getImAddressTypes()
    {
        // The same fixed-size, shared list, with nine entries.
        return this.IM_ADDRESS_TYPES;
    }
        
    public VerticalLayout getImContainerVLayout()
    {
        return this.imContainerVLayout;
    }
    
    
    // WEBSITE SPECIFIC
    
    
    public VerticalLayout getWebsiteContainerVLayout()
    {
        return this.websiteContainerVLayout;
    }
    
    // NOTES 
    
    public VerticalLayout getNotesContainerVLayout()
    {
        return this.notesContainerVLayout;
    }
    
    
    // CUSTOM FIELDS
    
    public VerticalLayout getCustomFieldsContainerVLayout()
    {
        // This container is added before the notes container.
        return this.customFieldsContainerVLayout;
    }
    
    
    
    // BUTTONS
    
    
    public Button getEditButton()
    {
        // The button that starts with the caption resolved from EDIT_LABEL.
        return this.editButton;
    }
    
    /**
     * The left-aligned control button.
     */
    public Button getDeleteButton()
    {
        return this.deleteButton;
    }
    
    public Button getSaveButton()
    {
        // The rightmost control button.
        return this.saveButton;
    }
    
    // METHODS
    
    
    public String getContactFieldLabel(ContactField contactField)
    {
        // Resolves the constant's key through the same rootUI call the constructor used for that
        // section's caption. For example, ContactField.PHONE gives PHONE_LABEL and so returns the
        // same text as the phone container's caption. A null argument throws NullPointerException
        // when getKey is called.
        return this.rootUI.__(contactField.getKey());
    }
    
    
    
    // CHECKSTYLE:ON
    
    
    
    // CHECKSTYLE:OFF
    
    
    public static class NewFieldButton extends Button
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = 5627703408182023615L;

        /**
         * Static nested class: it uses only static constants and the shared logger, so it can be
         * built without a view instance.
         */
        public NewFieldButton()
        {
            logger.debug("Constructing new field button.");
            
            this.addStyleName("action");
            this.addStyleName("action-button");
            // The indent style is also applied to the second address line in AddressLayout.
            this.addStyleName("contact-indented-field");
            
            this.setWidth(DEFAULT_BUTTON_WIDTH);
            this.setHeight(DEFAULT_BUTTON_HEIGHT);
            
            // ThemeResource resolves the path inside the current theme's folder, so the image must
            // exist in every theme in use.
            this.setIcon(new ThemeResource("images/add_agent.png"));
        }
    }
    
    /**
     * Static like NewFieldButton, but without the indent style, so it lines up where it is placed.
     */
    public static class RemoveButton extends Button
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = -262924291739305164L;

        /**
         * No caption is set; the cross icon is the button's only content.
         */
        public RemoveButton()
        {
            logger.debug("Constructing remove button.");
            
            this.addStyleName("action");
            this.addStyleName("action-button");

            this.setWidth(DEFAULT_BUTTON_WIDTH);
            this.setHeight(DEFAULT_BUTTON_HEIGHT);
            
            this.setIcon(new ThemeResource("images/cross.png"));
        }
    }
    
    
    /**
     * An inner class, not static: it reads rootUI and EMAIL_ADDRESS_TYPES of the enclosing view,
     * so you create it with view.new EmailLayout(). One row is an address text field beside a type
     * combo box.
     */
    public class EmailLayout extends HorizontalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = 91009461539546945L;
        
        private final ShortcutBlockingTextField emailTextField;
        private final ShortcutBlockingComboBox emailTypeComboBox;
        
        /**
         * -1 until setEmailId is called. The class never changes it by itself, so callers can test
         * for -1 to tell a row that never got an id.
         */
        private long emailId = -1; // default value unless specified otherwise (when created)
        
        public EmailLayout()
        {
            logger.debug("Constructing email layout.");
            
            // Full size with spacing, so the two halves fill the row with the theme's gap between
            // them.
            this.setSizeFull();
            this.setSpacing(true);
            
            this.emailTextField = new ShortcutBlockingTextField();
            emailTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.emailTextField.setInputPrompt(rootUI.__(EMAIL_ADDRESS_LABEL));
            this.emailTextField.setDescription(rootUI.__(EMAIL_ADDRESS_DESCRIPTION_LABEL));
            this.emailTextField.setWidth(SIZE_FULL);
            this.emailTextField.setImmediate(true); // for interactive mode
            
            this.emailTypeComboBox = new ShortcutBlockingComboBox();
            emailTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            // Unlike the text field, the combo box also registers ENTER.
            emailTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ENTER);
            // Adds each resolved type string as an item id. The list's order is the order the
            // options are shown.
            this.emailTypeComboBox.addItems(EMAIL_ADDRESS_TYPES);
            // With new items allowed, the user can type a type that is not in the list;
            // setNullSelectionAllowed lets the selection be empty.
            this.emailTypeComboBox.setNewItemsAllowed(true);
            this.emailTypeComboBox.setNullSelectionAllowed(true);
            this.emailTypeComboBox.setWidth(SIZE_FULL);
            this.emailTypeComboBox.setInputPrompt(rootUI.__(EMAIL_COMBO_LABEL));
            
            this.addComponent(emailTextField);
            this.addComponent(emailTypeComboBox);
            
            
            // Equal ratios split the row width 50/50 between the address field and the type combo
            // box.
            this.setExpandRatio(emailTextField, 0.5f);
            this.setExpandRatio(emailTypeComboBox, 0.5f);
        }
        
        /**
         * The getters return the base Vaadin types, so callers do not depend on the
         * ShortcutBlocking subclasses.
         */
        public TextField getTextField()
        {
            return this.emailTextField;
        }
        
        public ComboBox getComboBox()
        {
            return this.emailTypeComboBox;
        }

        
        /**
         * Returns the emailId.
         *
         * @return emailId
         */
        public long getEmailId()
        {
            // Returns -1 until setEmailId has run.
            return emailId;
        }

        
        /**
         * Sets the emailId to the specified emailId.
         *
         * @param emailId emailId
         */
        public void setEmailId(long emailId)
        {
            // Any long is accepted, including -1 or other negative values.
            this.emailId = emailId;
        }

        @Override
        public String toString()
        {
            // The fields are appended through their component toString, so the result names the
            // components, not the text entered in them.
            return "EmailLayout [emailTextField=" + emailTextField + ", emailTypeComboBox="
                + emailTypeComboBox + ", emailId=" + emailId + "]";
        }


    }
    
    /**
     * An inner class of the view, like EmailLayout. It adds a call button after the number and
     * type fields.
     */
    public class PhoneNumberLayout extends HorizontalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = 4578312515166717527L;
        
        private final ShortcutBlockingTextField phoneNumberTextField;
        private final ShortcutBlockingComboBox phoneNumberTypeComboBox;
        /**
         * Created in the constructor after phoneNumberTextField, because CallButton reads that
         * field.
         */
        private final Button callButton;
        
        /**
         * -1 until setPhoneNumberId is called.
         */
        private long phoneNumberId = -1; // default value unless specified otherwise (when created)
        
        
        public PhoneNumberLayout()
        {
            // Log output for each row built, like the other row layouts.
            logger.debug("Constructing phone book layout.");
            
            this.setSizeFull();
            this.setSpacing(true);
            
            this.phoneNumberTextField = new ShortcutBlockingTextField();
            phoneNumberTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.phoneNumberTextField.setInputPrompt(rootUI.__(PHONE_LABEL));
            this.phoneNumberTextField.setDescription(rootUI.__(PHONE_DESCRIPTION_LABEL));
            this.phoneNumberTextField.setWidth(SIZE_FULL);
            this.phoneNumberTextField.setImmediate(true); // for interactive mode
            
            this.phoneNumberTypeComboBox = new ShortcutBlockingComboBox();
            phoneNumberTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            phoneNumberTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ENTER);
            // Eight items from PHONE_NUMBER_TYPES, shown in the order the constructor built them.
            this.phoneNumberTypeComboBox.addItems(PHONE_NUMBER_TYPES);
            this.phoneNumberTypeComboBox.setNewItemsAllowed(true);
            this.phoneNumberTypeComboBox.setNullSelectionAllowed(true);
            this.phoneNumberTypeComboBox.setWidth(SIZE_FULL);
            this.phoneNumberTypeComboBox.setInputPrompt(rootUI.__(PHONE_COMBO_LABEL));
            
            // phoneNumberTextField is already assigned here, so the overridden setVisible and
            // getPhoneNumber of CallButton have a field to read.
            this.callButton = new PhoneNumberLayout.CallButton();
            
            this.addComponent(phoneNumberTextField);
            this.addComponent(phoneNumberTypeComboBox);
            // The call button gets no expand ratio. It keeps its 20px width at the end, and the
            // two 0.5 components share the remaining width equally.
            this.addComponent(callButton);
            
            this.setExpandRatio(phoneNumberTextField, 0.5f);
            this.setExpandRatio(phoneNumberTypeComboBox, 0.5f);
        }
        
        /**
         * The text CallButton reads when it decides its visibility and when it returns
         * getPhoneNumber.
         */
        public TextField getPhoneNumberTextField()
        {
            return this.phoneNumberTextField;
        }
        
        public ComboBox getPhoneNumberTypeComboBox()
        {
            return this.phoneNumberTypeComboBox;
        }

        
        /**
         * Returns the phoneNumberId.
         *
         * @return phoneNumberId
         */
        public long getPhoneNumberId()
        {
            // Returns -1 until setPhoneNumberId has run.
            return phoneNumberId;
        }

        
        /**
         * Sets the phoneNumberId to the specified phoneNumberId.
         *
         * @param phoneNumberId phoneNumberId
         */
        public void setPhoneNumberId(long phoneNumberId)
        {
            this.phoneNumberId = phoneNumberId;
        }
        
        
        /**
         * Returns the callButton.
         *
         * @return callButton
         */
        public Button getCallButton()
        {
            // The same CallButton instance added to this row. It stays hidden until setVisible or
            // addClickListener runs with a non-empty number.
            return callButton;
        }
        
        @Override
        public String toString()
        {
            // callButton is left out of this string; only the two fields and the id appear.
            return "PhoneNumberLayout [phoneNumberTextField=" + phoneNumberTextField
                + ", phoneNumberTypeComboBox=" + phoneNumberTypeComboBox + ", phoneNumberId="
                + phoneNumberId + "]";
        }


        
        /**
         * An inner class of PhoneNumberLayout, so it always reads the number field of the row that
         * built it.
         */
        public final class CallButton extends Button
        {
            /**
             * Serial version ID for serialization.
             */
            private static final long serialVersionUID = 7327712240175682230L;

            public CallButton()
            {
                logger.debug("Constructing call button.");
                
                this.addStyleName("action");
                this.addStyleName("action-button");

                this.setWidth(DEFAULT_BUTTON_WIDTH);
                this.setHeight(DEFAULT_BUTTON_HEIGHT);
                
                this.setIcon(new ThemeResource("images/phone_small.png"));
                
                // super.setVisible is called directly so that this override's text check is
                // skipped during construction, and the button starts hidden.
                super.setVisible(false); // by default if it is being constructed, will have no phone number
            }
            
            /**
             * The argument is ignored. Visibility depends only on whether the number field is
             * empty when this runs: setVisible(false) on a row holding "123" still shows the
             * button, and setVisible(true) on an empty row hides it. It is not recomputed when the
             * text changes unless this is called again.
             */
            @Override
            public void setVisible(boolean visible)
            {
                // Only the exact empty string hides the button. A value of one space counts as a
                // number and shows it.
                if (phoneNumberTextField.getValue().equals(""))
                {
                    super.setVisible(false);
                }
                else
                {
                    super.setVisible(true); // ignore the input
                }
            }
            
            
            /**
             * Adds a click listener to the call button.
             *
             * @param listener attached listener
             */
            @Override
            public void addClickListener(ClickListener listener)
            {
                // The listener is registered first, then the visibility is recomputed from the
                // current text, so adding a listener to an empty row leaves the button hidden.
                super.addClickListener(listener);
                setVisible(true); // there is a reason for the call button to exist
            }
            
            
            public String getPhoneNumber()
            {
                // Returns the raw field value with no trimming or formatting. It is the same value
                // setVisible tests.
                return phoneNumberTextField.getValue();
            }
            
        }
        
    }
    
    /**
     * An inner vertical layout of four lines: line one and type, line two, city and state, postal
     * and country. It reads rootUI and ADDRESS_TYPES from the enclosing view.
     */
    public class AddressLayout extends VerticalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = -3060710603783686160L;
        
        private final ShortcutBlockingTextField addressOneTextField;
        private final ShortcutBlockingTextField addressTwoTextField;
        private final ShortcutBlockingTextField cityTextField;
        private final ShortcutBlockingTextField stateProvinceTextField;
        private final ShortcutBlockingTextField postalTextField;
        private final ShortcutBlockingTextField countryTextField;
        private final ShortcutBlockingComboBox addressTypeComboBox;
        
        /**
         * -1 until setAddressId is called.
         */
        private long addressId = -1; // default value unless specified otherwise (when created)
        
        public AddressLayout()
        {
            logger.debug("Constructing address layout.");
            
            this.setSizeFull();
            // A theme hook for the address block as a whole.
            this.addStyleName("contact-address-layout");
            
            // The three horizontal rows hold field pairs; the second address line is added on its
            // own between rows one and two.
            HorizontalLayout addressHLayoutOne = new HorizontalLayout();
            addressHLayoutOne.setSizeFull();
            addressHLayoutOne.setSpacing(true);
            
            HorizontalLayout addressHLayoutTwo = new HorizontalLayout();
            addressHLayoutTwo.setSizeFull();
            addressHLayoutTwo.setSpacing(true);
            
            HorizontalLayout addressHLayoutThree = new HorizontalLayout();
            addressHLayoutThree.setSizeFull();
            addressHLayoutThree.setSpacing(true);
            
            this.addressOneTextField = new ShortcutBlockingTextField();
            addressOneTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.addressOneTextField.setInputPrompt(rootUI.__(ADDRESS_ONE_LABEL));
            this.addressOneTextField.setDescription(rootUI.__(ADDRESS_ONE_DESCRIPTION_LABEL));
            this.addressOneTextField.setWidth(SIZE_FULL);
            this.addressOneTextField.setImmediate(true); // for interactive mode
            
            this.addressTwoTextField = new ShortcutBlockingTextField();
            addressTwoTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.addressTwoTextField.setInputPrompt(rootUI.__(ADDRESS_TWO_LABEL));
            this.addressTwoTextField.setDescription(rootUI.__(ADDRESS_TWO_DESCRIPTION_LABEL));
            this.addressTwoTextField.setWidth(SIZE_FULL);
            // The indent style that NewFieldButton also uses, so the second line is shifted
            // compared with the first.
            this.addressTwoTextField.addStyleName("contact-indented-field");
            this.addressTwoTextField.setImmediate(true); // for interactive mode
            
            this.cityTextField = new ShortcutBlockingTextField();
            cityTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.cityTextField.setInputPrompt(rootUI.__(CITY_LABEL));
            this.cityTextField.setDescription(rootUI.__(CITY_DESCRIPTION_LABEL));
            this.cityTextField.setWidth(SIZE_FULL);
            this.cityTextField.setImmediate(true); // for interactive mode
            
            this.stateProvinceTextField = new ShortcutBlockingTextField();
            stateProvinceTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.stateProvinceTextField.setInputPrompt(rootUI.__(STATE_PROVINCE_LABEL));
            this.stateProvinceTextField.setDescription(rootUI.__(STATE_PROVINCE_DESCRIPTION_LABEL));
            this.stateProvinceTextField.setWidth(SIZE_FULL);
            this.stateProvinceTextField.setImmediate(true); // for interactive mode
            
            this.postalTextField = new ShortcutBlockingTextField();
            postalTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.postalTextField.setInputPrompt(rootUI.__(POSTAL_LABEL));
            this.postalTextField.setDescription(rootUI.__(POSTAL_DESCRIPTION_LABEL));
            this.postalTextField.setWidth(SIZE_FULL);
            this.postalTextField.setImmediate(true); // for interactive mode
            
            this.countryTextField = new ShortcutBlockingTextField();
            countryTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.countryTextField.setInputPrompt(rootUI.__(COUNTRY_LABEL));
            this.countryTextField.setDescription(rootUI.__(COUNTRY_DESCRIPTION_LABEL));
            this.countryTextField.setWidth(SIZE_FULL);
            this.countryTextField.setImmediate(true); // for interactive mode
           
            
            this.addressTypeComboBox = new ShortcutBlockingComboBox();
            addressTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            addressTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ENTER);
            // Three items from ADDRESS_TYPES: home, work, other.
            this.addressTypeComboBox.addItems(ADDRESS_TYPES);
            this.addressTypeComboBox.setNewItemsAllowed(true);
            this.addressTypeComboBox.setNullSelectionAllowed(true);
            this.addressTypeComboBox.setWidth(SIZE_FULL);
            this.addressTypeComboBox.setInputPrompt(rootUI.__(ADDRESS_COMBO_LABEL));
            
            addressHLayoutOne.addComponent(this.addressOneTextField);
            addressHLayoutOne.addComponent(this.addressTypeComboBox);
            
            // The first row splits 80/20, so the type combo box gets a quarter of the width of the
            // first address line.
            addressHLayoutOne.setExpandRatio(this.addressOneTextField, 0.8f);
            addressHLayoutOne.setExpandRatio(this.addressTypeComboBox, 0.2f);
            
            this.addComponent(addressHLayoutOne);
            // Added straight to the vertical layout, not inside a row, so its 100% width spans the
            // whole block.
            this.addComponent(this.addressTwoTextField);
            
            // In this vertical layout, ratios share spare height, not width. The second address
            // line gets 0.8 and the last row gets 1, so rows one and two keep their natural
            // height.
            this.setExpandRatio(this.addressTwoTextField, 0.8f);
            
            addressHLayoutTwo.addComponent(this.cityTextField);
            addressHLayoutTwo.addComponent(this.stateProvinceTextField);
            
            addressHLayoutTwo.setExpandRatio(this.cityTextField, 0.5f);
            addressHLayoutTwo.setExpandRatio(this.stateProvinceTextField, 0.5f);
            
            // City and state split their row 50/50.
            this.addComponent(addressHLayoutTwo);
            
            addressHLayoutThree.addComponent(this.postalTextField);
            addressHLayoutThree.addComponent(this.countryTextField);
            
            addressHLayoutThree.setExpandRatio(this.postalTextField, 0.5f);
            addressHLayoutThree.setExpandRatio(this.countryTextField, 0.5f);
            
            this.addComponent(addressHLayoutThree);
            // The postal and country row takes the largest share of spare height.
            this.setExpandRatio(addressHLayoutThree, 1f);
        }

        
        /**
         * All address getters return the base TextField or ComboBox types.
         */
        public TextField getAddressOneTextField()
        {
            return addressOneTextField;
        }
        
        public TextField getAddressTwoTextField()
        {
            return addressTwoTextField;
        }
        
        public TextField getCityTextField()
        {
            return cityTextField;
        }
        
        public TextField getStateProvinceTextField()
        {
            return stateProvinceTextField;
        }
        
        public TextField getPostalTextField()
        {
            return postalTextField;
        }
        
        public TextField getCountryTextField()
        {
            return countryTextField;
        }
        
        public ComboBox getAddressTypeComboBox()
        {
            return addressTypeComboBox;
        }
        
        /**
         * Returns the addressId.
         *
         * @return addressId
         */
        public long getAddressId()
        {
            // Returns -1 until setAddressId has run.
            return addressId;
        }

        
        /**
         * Sets the addressId to the specified addressId.
         *
         * @param addressId addressId
         */
        public void setAddressId(long addressId)
        {
            this.addressId = addressId;
        }

        @Override
        public String toString()
        {
            // Lists all seven components and the id, using each component's toString rather than
            // its value.
            return "AddressLayout [addressOneTextField=" + addressOneTextField
                + ", addressTwoTextField=" + addressTwoTextField + ", cityTextField="
                + cityTextField + ", stateProvinceTextField=" + stateProvinceTextField
                + ", postalTextField=" + postalTextField + ", countryTextField=" + countryTextField
                + ", addressTypeComboBox=" + addressTypeComboBox + ", addressId=" + addressId + "]";
        }

    }
    
    /**
     * An inner class with the same structure as EmailLayout: an IM text field beside a type combo
     * box filled from IM_ADDRESS_TYPES.
     */
    public class IMLayout extends HorizontalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = -8088770157571277195L;
        
        private final ShortcutBlockingTextField imTextField;
        private final ShortcutBlockingComboBox imTypeComboBox;
        
        /**
         * -1 until setImId is called.
         */
        private long imId = -1; // default value unless specified otherwise
        
        public IMLayout()
        {
            logger.debug("Constructing IM layout.");
            
            this.setSizeFull();
            this.setSpacing(true);
            
            this.imTextField = new ShortcutBlockingTextField();
            imTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.imTextField.setInputPrompt(rootUI.__(IM_LABEL));
            this.imTextField.setDescription(rootUI.__(IM_DESCRIPTION_LABEL));
            this.imTextField.setWidth(SIZE_FULL);
            this.imTextField.setImmediate(true); // for interactive mode
            
            this.imTypeComboBox = new ShortcutBlockingComboBox();
            this.imTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.imTypeComboBox.addPropagationKey(ShortcutAction.KeyCode.ENTER);
            // Nine items, with new typed entries and an empty selection both allowed, as in the
            // other type combo boxes.
            this.imTypeComboBox.addItems(IM_ADDRESS_TYPES);
            this.imTypeComboBox.setNewItemsAllowed(true);
            this.imTypeComboBox.setNullSelectionAllowed(true);
            this.imTypeComboBox.setWidth(SIZE_FULL);
            this.imTypeComboBox.setInputPrompt(rootUI.__(IM_COMBO_LABEL));
            
            this.addComponent(imTextField);
            this.addComponent(imTypeComboBox);
            
            // An equal split between the address field and its type.
            this.setExpandRatio(imTextField, 0.5f);
            this.setExpandRatio(imTypeComboBox, 0.5f);
        }
        
        
        public TextField getIMTextField()
        {
            return this.imTextField;
        }
        
        public ComboBox getIMTypeComboBox()
        {
            return this.imTypeComboBox;
        }
        
        /**
         * Returns the imId.
         *
         * @return imId
         */
        public long getImId()
        {
            // Returns -1 until setImId has run.
            return imId;
        }

        
        /**
         * Sets the imId to the specified imId.
         *
         * @param imId imId
         */
        public void setImId(long imId)
        {
            this.imId = imId;
        }

        @Override
        public String toString()
        {
            return "IMLayout [imTextField=" + imTextField + ", imTypeComboBox=" + imTypeComboBox
                + ", imId=" + imId + "]";
        }


    }
    
    /**
     * Website rows have no type combo box. They pair the address with a free-text label field.
     */
    public class WebsiteLayout extends HorizontalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = 1797161742609181050L;
        
        /**
         * These two fields are package-private rather than private, so classes in this package can
         * reach them directly as well as through the getters.
         */
        final ShortcutBlockingTextField websiteTextField;
        final ShortcutBlockingTextField websiteLabelTextField;
        
        /**
         * -1 until setWebsiteId is called.
         */
        private long websiteId = -1; // default value unless specified otherwise (when created)
        
        public WebsiteLayout()
        {
            logger.debug("Constructing website layout.");
            
            this.setSizeFull();
            this.setSpacing(true);
            
            this.websiteTextField = new ShortcutBlockingTextField();
            websiteTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.websiteTextField.setInputPrompt(rootUI.__(WEBSITE_LABEL));
            this.websiteTextField.setDescription(rootUI.__(WEBSITE_DESCRIPTION_LABEL));
            this.websiteTextField.setWidth(SIZE_FULL);
            this.websiteTextField.setImmediate(true); // for interactive mode
            
            this.websiteLabelTextField = new ShortcutBlockingTextField();
            this.websiteLabelTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            // LABEL_LABEL is the shared prompt key for the label field in website, notes and
            // custom rows. Only the description key differs.
            this.websiteLabelTextField.setInputPrompt(rootUI.__(LABEL_LABEL));
            this.websiteLabelTextField.setDescription(rootUI.__(WEBSITE_LABEL_LABEL));
            this.websiteLabelTextField.setImmediate(true);
            this.websiteLabelTextField.setWidth(SIZE_FULL);

            this.addComponent(this.websiteTextField);
            this.addComponent(this.websiteLabelTextField);
            
            // The address and the label split the row 50/50.
            this.setExpandRatio(websiteTextField, 0.5f);
            this.setExpandRatio(websiteLabelTextField, 0.5f);
            
        }
        
        public TextField getWebsiteTextField()
        {
            return this.websiteTextField;
        }
        
        public TextField getWebsiteLabelTextField()
        {
            return this.websiteLabelTextField;
        }
        
        /**
         * Returns the websiteId.
         *
         * @return websiteId
         */
        public long getWebsiteId()
        {
            // Returns -1 until setWebsiteId has run.
            return websiteId;
        }

        
        /**
         * Sets the websiteId to the specified websiteId.
         *
         * @param websiteId websiteId
         */
        public void setWebsiteId(long websiteId)
        {
            this.websiteId = websiteId;
        }

        @Override
        public String toString()
        {
            return "WebsiteLayout [websiteTextField=" + websiteTextField
                + ", websiteLabelTextField=" + websiteLabelTextField + ", websiteId=" + websiteId
                + "]";
        }


    }
    
    /**
     * Pairs a multi-line text area with a single-line label field. Like the other rows, it reads
     * rootUI from the enclosing view.
     */
    public class NotesLayout extends HorizontalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = -5529744904780286642L;
        
        /**
         * Package-private like the website fields, so they can be reached from this package
         * without the getters.
         */
        final ShortcutBlockingTextArea notesTextArea;
        final ShortcutBlockingTextField notesLabelTextField;
        
        /**
         * -1 until setNotesId is called.
         */
        private long notesId = -1; // default value unless specified otherwise
        
        public NotesLayout()
        {
            logger.debug("Constructing notes layout.");
            
            this.setSizeFull();
            this.setSpacing(true);
            
            this.notesTextArea = new ShortcutBlockingTextArea();
            notesTextArea.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            // The area and the label field both use ESCAPE propagation, immediate mode and full
            // width.
            this.notesTextArea.setInputPrompt(rootUI.__(NOTES_LABEL));
            this.notesTextArea.setDescription(rootUI.__(NOTES_DESCRIPTION_LABEL));
            this.notesTextArea.setWidth(SIZE_FULL);
            this.notesTextArea.setImmediate(true); // for interactive mode
            
            this.notesLabelTextField = new ShortcutBlockingTextField();
            notesLabelTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.notesLabelTextField.setInputPrompt(rootUI.__(LABEL_LABEL));
            this.notesLabelTextField.setDescription(rootUI.__(NOTES_LABEL_LABEL));
            this.notesLabelTextField.setWidth(SIZE_FULL);
            this.notesLabelTextField.setImmediate(true); // for interactive mode
            
            this.addComponent(this.notesTextArea);
            this.addComponent(this.notesLabelTextField);
            
            // The text area and the label field get equal width.
            this.setExpandRatio(this.notesTextArea, 0.5f);
            this.setExpandRatio(this.notesLabelTextField, 0.5f);
        }
        
        /**
         * Returns TextArea, not TextField, since notes are multi-line.
         */
        public TextArea getNotesTextArea()
        {
            return this.notesTextArea;
        }
        
        public TextField getNotesLabelTextField()
        {
            return this.notesLabelTextField;
        }
        
        /**
         * Returns the notesId.
         *
         * @return notesId
         */
        public long getNotesId()
        {
            // Returns -1 until setNotesId has run.
            return notesId;
        }

        
        /**
         * Sets the notesId to the specified notesId.
         *
         * @param notesId notesId
         */
        public void setNotesId(long notesId)
        {
            this.notesId = notesId;
        }

        @Override
        public String toString()
        {
            return "NotesLayout [notesTextField=" + notesTextArea + ", notesLabelTextField="
                + notesLabelTextField + ", notesId=" + notesId + "]";
        }


    }
    
    /**
     * A free-form value with a user label, laid out like WebsiteLayout but with custom-field keys.
     */
    public class CustomFieldLayout extends HorizontalLayout
    {
        /**
         * Serial version ID for serialization.
         */
        private static final long serialVersionUID = -7681275402679370792L;
        
        /**
         * Package-private final fields, like those of WebsiteLayout and NotesLayout.
         */
        final ShortcutBlockingTextField customTextField;
        final ShortcutBlockingTextField customLabelTextField;
        
        /**
         * -1 until setCustomFieldId is called.
         */
        private long customFieldId = -1; // default value unless specified otherwise (when created)
        
        public CustomFieldLayout()
        {
            logger.debug("Constructing custom field layout.");
            
            this.setSizeFull();
            this.setSpacing(true);
            
            this.customTextField = new ShortcutBlockingTextField();
            this.customTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.customTextField.setInputPrompt(rootUI.__(CUSTOM_FIELD_LABEL));
            this.customTextField.setDescription(rootUI.__(CUSTOM_FIELD_DESCRIPTION_LABEL));
            this.customTextField.setWidth(SIZE_FULL);
            this.customTextField.setImmediate(true); // for interactive mode
            
            this.customLabelTextField = new ShortcutBlockingTextField();
            this.customLabelTextField.addPropagationKey(ShortcutAction.KeyCode.ESCAPE);
            this.customLabelTextField.setInputPrompt(rootUI.__(LABEL_LABEL));
            this.customLabelTextField.setDescription(rootUI.__(CUSTOM_FIELD_LABEL_LABEL));
            this.customLabelTextField.setWidth(SIZE_FULL);
            this.customLabelTextField.setImmediate(true); // for interactive mode
            
            this.addComponent(customTextField);
            this.addComponent(customLabelTextField);
            
            // The value and its label split the row 50/50.
            this.setExpandRatio(this.customTextField, 0.5f);
            this.setExpandRatio(this.customLabelTextField, 0.5f);
        }
        
        public TextField getCustomTextField()
        {
            return this.customTextField;
        }
        
        public TextField getCustomLabelTextField()
        {
            return this.customLabelTextField;
        }
        
        /**
         * Returns the customFieldId.
         *
         * @return customFieldId
         */
        public long getCustomFieldId()
        {
            // Returns -1 until setCustomFieldId has run.
            return customFieldId;
        }

        
        /**
         * Sets the customFieldId to the specified customFieldId.
         *
         * @param customFieldId customFieldId
         */
        public void setCustomFieldId(long customFieldId)
        {
            this.customFieldId = customFieldId;
        }

        @Override
        public String toString()
        {
            // The component toString is used for both fields, so the text the user entered does
            // not appear here.
            return "CustomFieldLayout [customTextField=" + customTextField
                + ", customLabelTextField=" + customLabelTextField + ", customFieldId="
                + customFieldId + "]";
        }


    }
    

}
