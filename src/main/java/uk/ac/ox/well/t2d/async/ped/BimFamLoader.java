/*
 * Loads the fam and bim files for a stem path into one BedMetadata. MetadataReader reads the stem
 * under STEM_KEY and passes it to BimFamMultiplexer, which starts one parser rig per file with the
 * stem plus its extension. Both rigs send their entry lists to a BedMetadataAggregator, whose
 * output goes to the processor given to setProcessor. commence must run after the executor and
 * bucket count are set, since it copies them into the parts.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Configurable;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.parser.rig.ParserRig;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class BimFamLoader implements Node<Object, BedMetadata>, Configurable, BufferConfigurable {
	
	public static final String STEM_KEY = "BimFamLoader.Stem";
	
	protected int bucketCount = 3;
	protected int capacity = 20 * 1000;

	protected ExecutorService serv;
	
	
	MetadataReader proReader;
	BimFamMultiplexer mpxr;

	ParserRig famRig;
	ParserRig bimRig;
	BedMetadataAggregator dmpxr;
	
	public BimFamLoader() {
		proReader = new MetadataReader();
		proReader.setPropertyKey(STEM_KEY);
		
		mpxr = new BimFamMultiplexer();
		
		famRig = new ParserRig<>();
		famRig.setTableParser(new FamParser());
		
		bimRig = new ParserRig<>();
		bimRig.setTableParser(new BimParser());		
		
		dmpxr = new BedMetadataAggregator();
	}
	
	@Override
	public void setBucketCount(int bc) {
		this.bucketCount = bc;
	}
	
	@Override
	public void setBufferCapacity(int c) {
		capacity = c;
	}
	
	@Override
	public void setExecutorService(ExecutorService es) {
		this.serv = es;
	}
	
	@Override
	public void commence() {
		famRig.setBucketCount(bucketCount);
		bimRig.setBucketCount(bucketCount);
		
		proReader.setExecutorService(serv);
		famRig.setExecutorService(serv);
		bimRig.setExecutorService(serv);
		
		proReader.setProcessor(mpxr);
		
		// Both rigs feed the same aggregator, which tells their lists apart by element type.
		bimRig.setProcessor(dmpxr);
		famRig.setProcessor(dmpxr);
		
		// Every processor is wired before any part is commenced.
		proReader.commence();
		mpxr.commence();
		bimRig.commence();
		famRig.commence();
		dmpxr.commence();
	}

	@Override
	public void close() {
		bimRig.close();
		famRig.close();
		dmpxr.close();
	}
	
	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		proReader.consume(c, bin, endOfInput);
	}
	
	@Override
	public void setProcessor(Processor<BedMetadata> processor) {
		this.dmpxr.setProcessor(processor);
	}
	
	
	public class BimFamMultiplexer implements Processor<String> {
		
		@Override
		public void commence() { }
		
		@Override
		public void close() { }

		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			// The group ties the fam and bim sub-contracts to the incoming contract.
			ContractGroup cg = new ContractGroup(c);

			// split the stem into a fam contract and a bim contract
			Contract fc = cg.newContract(false);
			// The bucket payload is the stem, so e.g. data/study becomes data/study.fam.
			fc.put("ParserRig.InputPath", bin.getPayload() + ".fam");
			Bucket fb = new BucketBase<String>();
			famRig.consume(fc, fb, endOfInput);

			Contract bc = cg.newContract(true);
			bc.put("ParserRig.InputPath", bin.getPayload() + ".bim");
			Bucket bb = new BucketBase<String>();
			bimRig.consume(bc, bb, endOfInput);

			
			// The stem bucket is recycled only after both rigs have been handed their contracts.
			bin.recycle();
		}
	}

}
