/*
 * Holds an email address and a list of phone-number entries, each a comma-separated set of numbers
 * tied to a comma-separated set of integer country codes, and picks one number for a given
 * country. Entries come from addPhoneNumber or from deserialize, and serialize writes the same
 * layout back: an int version, the email, an entry count, then each entry's numbers and countries
 * as two UTF strings. getPhoneNumberForCountry tries an exact country match first, then an entry
 * listing country 0, then the first entry.
 */
package com.garsazo.zda.agent;

import com.garsazo.common.util.StringTokenizer;
import com.garsazo.platform.database.Persistent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class AutoRegisterConfig implements Persistent
{
   /**
    * Stream format version; deserialize rejects any higher number and reads anything up to this
    * one with the same layout.
    */
   private static final int VERSION = 0;
   private String email = "";
   private Vector phoneItems = null;
   
   public AutoRegisterConfig()
   {
      phoneItems = new Vector();
   }
   
   public void setEmail(String email)
   {
      this.email = email;
   }
   
   public String getEmail()
   {
      return email;
   }
   
   public void addPhoneNumber(String numbers, String countries)
   {
      phoneItems.addElement(new AutoRegPhoneInfo(numbers, countries));
   }
   
   public void clearPhoneNumbers()
   {
      phoneItems.removeAllElements();
   }
   
   /**
    * Entries with no numbers never match, because hasNumberForCountry rejects them.
    * alternateCountry, when given, is set false only on an exact match and true otherwise,
    * including the first-entry fallback. Example: entries A (countries "1,44", numbers "a,b") and
    * B (countries "0", numbers "c"); country 44 returns a or b with false, and country 33 returns
    * c with true. The result is null when the list is empty or when the fallback first entry has
    * no numbers.
    */
   public String getPhoneNumberForCountry(int country, Utils.BooleanResult alternateCountry)
   {
      if (phoneItems.size() == 0)
         return null;
      
      // First look for exact match
      Enumeration e = phoneItems.elements();
      while (e.hasMoreElements())
      {
         AutoRegPhoneInfo item = (AutoRegPhoneInfo)e.nextElement();
         if (item.hasNumberForCountry(country))
         {
            if (alternateCountry != null)
               alternateCountry.setResult(false);
            return item.getRandomPhoneNumber();
         }
      }

      // Next look for a wildcard item (country == 0)
      if (alternateCountry != null)
         alternateCountry.setResult(true);
      e = phoneItems.elements();
      while (e.hasMoreElements())
      {
         AutoRegPhoneInfo item = (AutoRegPhoneInfo)e.nextElement();
         if (item.hasNumberForCountry(0))
            return item.getRandomPhoneNumber();
      }
      
      // If not found, then return the first item in the list
      AutoRegPhoneInfo item = (AutoRegPhoneInfo)phoneItems.elementAt(0);
      return item.getRandomPhoneNumber();
   }
   
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Auto reg email = " + email + "\n");
      buffer.append("Auto reg numbers = \n");
      Enumeration e = phoneItems.elements();
      while (e.hasMoreElements())
      {
         AutoRegPhoneInfo temp = (AutoRegPhoneInfo)e.nextElement();
         buffer.append(temp.toString());
      }
      buffer.append("\n");
      return buffer.toString();
   }
   
   /**
    * writeUTF needs a non-null string, so after setEmail(null) this throws NullPointerException.
    */
   public void serialize(DataOutputStream dos) throws IOException
   {
      dos.writeInt(VERSION);
      dos.writeUTF(email);
      dos.writeInt(phoneItems.size());
      Enumeration e = phoneItems.elements();
      while (e.hasMoreElements())
      {
         AutoRegPhoneInfo temp = (AutoRegPhoneInfo)e.nextElement();
         dos.writeUTF(temp.getPhoneNumbers());
         dos.writeUTF(temp.getCountries());
      }
   }
   
   /**
    * Entries are appended to whatever the list already holds, so call clearPhoneNumbers first to
    * replace the entries rather than add to them.
    */
   public void deserialize(DataInputStream dis) throws IOException
   {
      int version = dis.readInt();
      if (version > VERSION)
         throw new IOException("AutoRegisterConfig.deserialize() - Unsupported version " + version);
      
      email = dis.readUTF();
      
      int itemCount = dis.readInt();
      for (int i = 0; i < itemCount; i++)
      {
         String phoneNumbers = dis.readUTF();
         String countries = dis.readUTF();
         phoneItems.addElement(new AutoRegPhoneInfo(phoneNumbers, countries));
      }
   }
   
   /**
    * One entry: both strings are split on commas at construction and kept as token lists, and
    * getPhoneNumbers and getCountries rejoin them with commas for serialize.
    */
   private static class AutoRegPhoneInfo
   {
      private Vector numbers = null;
      private Vector countries = null;
      
      public AutoRegPhoneInfo(String numbers, String countries)
      {
         this.numbers = new Vector();
         parseString(numbers, this.numbers);
         
         this.countries = new Vector();
         parseString(countries, this.countries);
      }
      
      private void parseString(String str, Vector vec)
      {
         StringTokenizer tokenizer = new StringTokenizer(str, ',');
         while (tokenizer.hasMoreTokens())
            vec.addElement(tokenizer.nextToken());
      }

      /**
       * Each country token is parsed with Integer.parseInt on every call, so a token that is not a
       * decimal integer throws NumberFormatException out of this method and out of
       * getPhoneNumberForCountry.
       */
      public boolean hasNumberForCountry(int country)
      {
         if (numbers.size() == 0)
            return false;
         
         Enumeration e = countries.elements();
         while (e.hasMoreElements())
         {
            String temp = (String)e.nextElement();
            if (Integer.parseInt(temp) == country)
               return true;
         }
         return false;
      }

      public String getRandomPhoneNumber()
      {
         if (numbers.size() == 0)
            return null;
         
         // A new generator is seeded from the clock on each call and picks an index in the range 0
         // to size-1.
         Random rand = new Random(System.currentTimeMillis());
         
         int index = rand.nextInt(numbers.size());
         return (String)numbers.elementAt(index);
      }
      
      public String getPhoneNumbers()
      {
         StringBuffer buffer = new StringBuffer();
         Enumeration e = numbers.elements();
         while (e.hasMoreElements())
         {
            String temp = (String)e.nextElement();
            buffer.append(temp);
            if (e.hasMoreElements())
               buffer.append(",");
         }
         return buffer.toString();
      }
      
      public String getCountries()
      {
         StringBuffer buffer = new StringBuffer();
         Enumeration e = countries.elements();
         while (e.hasMoreElements())
         {
            String temp = (String)e.nextElement();
            buffer.append(temp);
            if (e.hasMoreElements())
               buffer.append(",");
         }
         return buffer.toString();
      }
      
      public String toString()
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append("Countries = ");
         buffer.append(getCountries());
         buffer.append("  numbers = ");
         buffer.append(getPhoneNumbers());
         buffer.append("\n");
         return buffer.toString();
      }
   }
}
