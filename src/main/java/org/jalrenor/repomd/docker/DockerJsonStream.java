/*
 * Serializes the object handed to the constructor as pretty-printed UTF-8 JSON into the sink that
 * the OutputToInputStream base passes to write.
 */
package org.jalrenor.repomd.docker;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

import org.jalrenor.common.iostreams.in.OutputToInputStream;

public class DockerJsonStream extends OutputToInputStream
{
    private Object object;

    public DockerJsonStream(Object object)
    {
        this.object = object;
    }

    @Override
    protected void write(OutputStream sink)
            throws IOException
    {
        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = jsonFactory.createGenerator(sink, JsonEncoding.UTF8);
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        // The mapper is set as the generator's codec because Jackson's writeObject needs a codec
        // to serialize arbitrary objects rather than simple values only.
        jsonGenerator.setCodec(mapper).useDefaultPrettyPrinter();
        jsonGenerator.writeObject(object);
    }
}
