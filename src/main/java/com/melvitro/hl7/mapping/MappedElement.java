/*
 * Holds the mapping for one element: its name and its place in an HL7 PID segment and in an MRG
 * segment as field, repetition, component and sub-component numbers. It also holds field indexes
 * into four DTO types, a PDQ query string and a repeat flag. Every value is set once in the
 * constructor and afterwards only read through getters.
 */
package com.melvitro.hl7.mapping;

/**
 * This class represents an element (field, or component) that is mapped between hl7 message and dtos.
 *
 */
public class MappedElement
  {
  /**
   * Twelve int parameters sit in a row, so swapping two of them still compiles but quietly maps
   * the element to the wrong place. Keep the order: the patient, PIX patient, PIX and
   * identity-domain DTO indexes, then the PID field, repetition, component and sub-component, then
   * the same four for MRG.
   */
  public MappedElement(String name, int patientDtoField, int pixPatientDtoField, int pixDtoField,
    int identityDomainDtoField, int hl7PIDfield, int hl7PIDrepetition, int hl7PIDcomponent, int hl7PIDsubComponent,
    int hl7MRGfield, int hl7MRGrepetition, int hl7MRGcomponent, int hl7MRGsubComponent, String pdqquery,
    boolean repeatField)
    {
    this.Name = name;
    this.PatientDtoField = patientDtoField;
    this.PixPatientDtoField = pixPatientDtoField;
    this.PixDtoField = pixDtoField;
    this.IdentityDomainDtoField = identityDomainDtoField;
    this.HL7PIDField = hl7PIDfield;
    this.HL7PIDRepetition = hl7PIDrepetition;
    this.HL7PIDComponent = hl7PIDcomponent;
    this.HL7PIDSubComponent = hl7PIDsubComponent;
    this.HL7MRGField = hl7MRGfield;
    this.HL7MRGRepetition = hl7MRGrepetition;
    this.HL7MRGComponent = hl7MRGcomponent;
    this.HL7MRGSubComponent = hl7MRGsubComponent;
    this.PDQquery = pdqquery;
    this.repeat=repeatField;
    }

  /**
   * These initializers are always overwritten by the only constructor, so callers never see the -1
   * and null defaults.
   */
  private String Name = null;

  private int PatientDtoField = -1;

  private int PixPatientDtoField = -1;

  private int PixDtoField = -1;

  private int IdentityDomainDtoField = -1;

  private int HL7PIDField = -1;

  private int HL7PIDRepetition = -1;

  private int HL7PIDComponent = -1;

  private int HL7PIDSubComponent = -1;

  private int HL7MRGField = -1;

  private int HL7MRGRepetition = -1;

  private int HL7MRGComponent = -1;

  private int HL7MRGSubComponent = -1;

  private String PDQquery = null;
  
  private boolean repeat=false;

  /**
   * getPIDHL7Component and getPIDHL7Field order their names differently from the other PID
   * getters, so search for both patterns when renaming or adding accessors.
   */
  public int getPIDHL7Component()
    {
    return HL7PIDComponent;
    }

  public int getPIDHL7Field()
    {
    return HL7PIDField;
    }

  public int getHL7PIDRepetition()
    {
    return HL7PIDRepetition;
    }

  public int getHL7PIDSubComponent()
    {
    return HL7PIDSubComponent;
    }

  public int getHL7MRGComponent()
    {
    return HL7MRGComponent;
    }

  public int getHL7MRGField()
    {
    return HL7MRGField;
    }

  public int getHL7MRGRepetition()
    {
    return HL7MRGRepetition;
    }

  public int getHL7MRGSubComponent()
    {
    return HL7MRGSubComponent;
    }

  public String getName()
    {
    return Name;
    }

  public int getPatientDtoField()
    {
    return PatientDtoField;
    }

  public String getPDQquery()
    {
    return PDQquery;
    }

  public int getPixPatientDtoField()
    {
    return PixPatientDtoField;
    }

  public int getIdentityDomainDtoField()
    {
    return IdentityDomainDtoField;
    }

  public int getPixDtoField()
    {
    return PixDtoField;
    }

  public boolean isRepeat()
    {
    return repeat;
    }
  }
