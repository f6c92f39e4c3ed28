/*
 * Holds one SMS gateway row (id, name, number, country, carrier, info, URL and format) as plain
 * fields with getters and setters. toString builds a bracketed summary once and keeps it in
 * cachedString. Each setter of a field that appears in that summary clears the cache, so the next
 * call rebuilds it.
 */
package ro.valnedor.sotaspotter.smsgateways;

class Gateway
{
    /**
     * Stays -1 until setId is called, as GatewayUtils does for each database row.
     */
    private long id = -1;
    private String name = null;
    private String number = null;
    private String country = null;
    private String carrier = null;
    private String info = null;
    private String url = null;
    private String format = null;

    /**
     * Null means the summary must be rebuilt; setId leaves it alone because id is not part of the
     * text.
     */
    private String cachedString = null;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        cachedString = null;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
        cachedString = null;
    }

    String getCountry ()
    {
        return country;
    }

    void setCountry(String country)
    {
        this.country = country;
        cachedString = null;
    }

    String getCarrier()
    {
        return carrier;
    }

    void setCarrier(String carrier)
    {
        this.carrier = carrier;
        cachedString = null;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
        cachedString = null;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
        cachedString = null;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
        cachedString = null;
    }

    @Override
    public String toString()
    {
        // Null fields print as "null", e.g. "[Carrier: null] "; every bracket but the last is
        // followed by a space.
        if (cachedString == null)
        {
            cachedString = "";

            cachedString += "[Name: "; cachedString += name + "] ";
            cachedString += "[Number: "; cachedString += number + "] ";
            cachedString += "[Country: "; cachedString += country + "] ";
            cachedString += "[Carrier: "; cachedString += carrier + "] ";
            cachedString += "[Info: "; cachedString += info + "] ";
            cachedString += "[URL: "; cachedString += url + "] ";
            cachedString += "[Format: "; cachedString += format + "]";
        }
        return cachedString;
    }
}
