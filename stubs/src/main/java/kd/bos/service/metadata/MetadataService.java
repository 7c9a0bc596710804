// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.service.metadata;

/** Reads designed metadata as JSON text. */
public interface MetadataService {

    /** The JSON of an operation of an entity: {"key":..., "name": {locale: text}, ...}. */
    String loadEntityOperationMeta(String entityNumber, String operationKey);
}
